/*
 * Plays short sound effects when the app sends a symbol-action broadcast. The service registers a
 * receiver on creation, and each matching broadcast passes its "symbol_para" and "symbol_name"
 * extras to playSound. playSound discards any previous player and builds a new one from either a
 * bundled asset or a fixed raw resource. The receiver and playSound share one MediaPlayer field,
 * so at most one sound is held at a time, and onDestroy unregisters the receiver and releases that
 * player.
 */
package kr.dravevel.papertube.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

import kr.dravevel.papertube.R;
import kr.dravevel.sdk.util.NLog;

public class PlaySoundService extends Service
{
	/**
	 * The one player the service owns; it is replaced on every playSound call and stays null when
	 * no source was matched.
	 */
	private MediaPlayer mMediaPlayer ;
	
	@Override
	public void onCreate( )
	{
		super.onCreate ( ) ;
		NLog.d("PlaySoundService onCreate") ;
		
		IntentFilter filter = new IntentFilter();
		filter.addAction( "kr.dravevel.papertube.broadcast.action.symbol_action" ) ;
		// Paired with unregisterReceiver in onDestroy, so the receiver stays registered for the
		// whole service lifetime.
		registerReceiver ( mBroadcastReceiver, filter ) ;
	}

	@Override
	public void onDestroy( ) 
	{
		super.onDestroy ( ) ;
		NLog.d("PlaySoundService onDestroy") ;
		
		unregisterReceiver( mBroadcastReceiver ) ;
		if ( mMediaPlayer != null )
		{
			mMediaPlayer.release ( ) ;
			mMediaPlayer = null ;
		}
	}
	
	@Override
	public IBinder onBind( Intent intent) 
	{
		// Returning null means the service can be started but not bound.
		return null ;
	}
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			final String action = intent.getAction( ) ;
			if ( action.equals( "kr.dravevel.papertube.broadcast.action.symbol_action" ) )
			{
				String symbolPara = intent.getStringExtra( "symbol_para" ) ;
				String symbolName = intent.getStringExtra( "symbol_name" ) ;
				playSound( symbolPara, symbolName ) ;
			} // if symbol
		}
	} ;
	
	/**
	 * symbol_para selects the source and must be non-null, since equals is called on it;
	 * symbol_name is read only in the two asset cases. An unmatched symbol_para leaves
	 * mMediaPlayer null after the release below, so the method returns early with nothing playing.
	 */
	public void playSound( String symbol_para, String symbol_name )
	{
		// Stopping and releasing the old player first keeps a new sound from overlapping the
		// previous one.
		if ( mMediaPlayer != null )
		{
			if ( mMediaPlayer.isPlaying ( ) ==true )
				mMediaPlayer.stop ( ) ;
			
			mMediaPlayer.release ( ) ;
			mMediaPlayer = null ;
		}
		
		if ( symbol_para.equals( "sound" ) == true )
		{
			mMediaPlayer = new MediaPlayer() ;
			
			AssetFileDescriptor afd;
			try
			{
				// Asset sounds are looked up under the sounds/ folder, so symbol_name "ding.mp3"
				// opens sounds/ding.mp3.
				afd = getAssets().openFd("sounds/" + symbol_name) ;
				mMediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
				afd.close() ;
				mMediaPlayer.prepare ( ) ;
			}
			catch (IOException e)
			{
				e.printStackTrace ( ) ;
			}
		}		
		else if ( symbol_para.equals( "image;sound" ) == true )
		{
			// Only the second ';'-separated part is played, so "pic.png;ding.mp3" plays
			// sounds/ding.mp3; a name with no ';' gives one part, builds no player and ends at the
			// null check below.
			String [] nameArr = symbol_name.split(";");
			if ( nameArr != null && nameArr.length == 2)
			{
				mMediaPlayer = new MediaPlayer() ;
				
				AssetFileDescriptor afd;
				try
				{
					afd = getAssets().openFd("sounds/" + nameArr[1]) ;
					mMediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
					afd.close() ;
					mMediaPlayer.prepare ( ) ;
				}
				catch (IOException e)
				{
					e.printStackTrace ( ) ;
				}
			}
		}
		else if ( symbol_para.equals( "applause" ) == true )
		{
			// MediaPlayer.create returns an already prepared player, or null if it cannot build
			// one, which the check below catches.
			mMediaPlayer = MediaPlayer.create ( getBaseContext(), R.raw.sound_clap ) ;
		}
		else if ( symbol_para.equals( "star" ) == true )
		{
			mMediaPlayer = MediaPlayer.create ( getBaseContext(), R.raw.sound_maic ) ;
		}
		else if ( symbol_para.equals( "correct" ) == true )
		{
			mMediaPlayer = MediaPlayer.create ( getBaseContext(), R.raw.correct_answer ) ;
		}
		else if ( symbol_para.equals( "wrong" ) == true )
		{
			mMediaPlayer = MediaPlayer.create ( getBaseContext(), R.raw.wrong ) ;
		}
		else if ( symbol_para.equals( "fail" ) == true )
		{
			mMediaPlayer = MediaPlayer.create ( getBaseContext(), R.raw.fail ) ;
		}
		else if ( symbol_para.equals( "drum" ) == true )
		{
			mMediaPlayer = MediaPlayer.create ( getBaseContext(), R.raw.holyghostparty_drumroll ) ;
		}
		
		if ( mMediaPlayer == null )
		{
			return ;
		}

		// Called when media file is ready for playback 
		mMediaPlayer.setOnPreparedListener ( new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared( MediaPlayer mp )
			{
				mMediaPlayer.start ( ) ;		
			}
		} ) ;
		
		// Called when media file is done playing.
		mMediaPlayer.setOnCompletionListener ( new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion( MediaPlayer mp )
			{
			}
		} ) ;
		
		// Called when there's an error playing media.
		mMediaPlayer.setOnErrorListener ( new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError( MediaPlayer mp, int what, int extra )
			{
				NLog.e("setOnErrorListener what=" + what + ",extra=" + extra ) ;
				// Returning false tells MediaPlayer the error was not handled, so it goes on to
				// call the completion listener, which does nothing here.
				return false ;
			}
		} ) ;
	}
}
