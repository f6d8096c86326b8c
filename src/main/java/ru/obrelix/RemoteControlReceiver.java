/*
 * Maps a media button press to a broadcast for the player: the key code picks the "action" extra,
 * and the intent goes out as "ru.obrelix.MUSIC" through the given context.
 */
package ru.obrelix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Turns media button presses into an "ru.obrelix.MUSIC" broadcast. Its "action" extra is 1 for
 * play, pause or play/pause, 2 for next and 3 for previous.
 */
public class RemoteControlReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) {
	    if ( Intent.ACTION_MEDIA_BUTTON.equals( intent.getAction() ) )
	    {
	        // The key event carried by the media button intent holds both the key code and whether
	        // this is a press or a release.
	        KeyEvent event = intent.getParcelableExtra( Intent.EXTRA_KEY_EVENT );
	        // Only events that are not key-up pass, so a press sends its broadcast on the way down
	        // rather than once on down and again on up.
	        if (event.getAction() != KeyEvent.ACTION_UP) {
	            Intent i = new Intent();
	            
	            switch (event.getKeyCode()) {
	                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
	                	i.putExtra("action", Player.ACTION_PLAY_PAUSE);
	                	break;
	                case KeyEvent.KEYCODE_MEDIA_PAUSE:
	                	i.putExtra("action", Player.ACTION_PLAY_PAUSE);
	                	break;
	                case KeyEvent.KEYCODE_MEDIA_PLAY:
	                	i.putExtra("action", Player.ACTION_PLAY_PAUSE);
	                	break;
	                case KeyEvent.KEYCODE_MEDIA_NEXT:
	                	i.putExtra("action", Player.ACTION_NEXT);
	                	break;
	                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
	                	i.putExtra("action", Player.ACTION_PREV);
	                	break;
	            }
	            
	            // A key code outside the switch still sends the broadcast, just without an
	            // "action" extra.
	            i.setAction("ru.obrelix.MUSIC");
	            context.sendBroadcast(i);
	        }
	    }
	}
}
