/*
 * Plays short sound effects without blocking the caller, and can also play one looping background
 * track. Callers queue sound id and volume pairs with playSound. The run loop, every 100 ms, moves
 * all pending entries under the queue lock into a second list and plays them after releasing the
 * lock, so callers hold the lock only for the add. Each effect gets its own MediaPlayer, which
 * stops and releases itself when playback completes.
 */
package com.garritix.mahjong.thread;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

import com.garritix.mahjong.Utils;

import java.util.ArrayList;

public class SoundThread extends Thread
{
   private Context mContext; 
   /**
    * Guarded by its own monitor. playSound adds to it from any thread, and run drains it.
    */
   private ArrayList<Object[]> queue = new ArrayList<Object[]>();
   /**
    * Touched only by the run thread, so it needs no lock.
    */
   private ArrayList<Object[]> tmpQueue = new ArrayList<Object[]>();
   
   /**
    * Checked once per pass; clearing it ends the loop after the pass in progress and its sleep.
    */
   public boolean run = true;
   
   private MediaPlayer backPlayer;
   
   public SoundThread(Context context){
	   mContext = context;
   }
   @Override
   public void run(){
	   while(run){
		   try{
			   this.tmpQueue.clear();
			   synchronized (this.queue) {
				   if(!this.queue.isEmpty()){
					   this.tmpQueue.addAll(this.queue);
					   this.queue.clear();
				   }
			   }
			   if(tmpQueue!=null && !this.tmpQueue.isEmpty()){
				   for(Object[] snd : tmpQueue){
					   if(snd == null)continue;
					   // Entries are the boxed Integer and Float pairs built by playSound.
					   int soundId = (Integer)snd[0];
					   float v = (Float)snd[1];
					   playSoundReal(soundId, v);
				   }
			   }
			   
			   sleep(100);
			   
		   }catch(Exception e){
			   // A failed sound is logged and the loop continues with the next pass.
			   Utils.error_log("SoundThread" , e);
		   }
		   
	   }
	   
   }
   
   public void playSound(int soundId , float v){
	   synchronized (this.queue) {
		   queue.add(new Object[]{soundId, v});
	   }
   }
   
   private void playSoundReal(int soundId , final float v){

	   MediaPlayer mp = MediaPlayer.create(mContext, soundId);
	   mp.setVolume(v, v);

	   mp.setOnCompletionListener(new OnCompletionListener() {    

           public void onCompletion(MediaPlayer mp) {    
               try {    
                   mp.stop();    
                   mp.release(); 
               } catch (Exception e) {    
            	   Utils.error_log("media player onCompletion" , e);
               }    
           }    
       }); 
	   
	   
	   mp.start();
   }
   
   /**
    * Releases any previous background player and loops the new one until the next call replaces
    * it.
    */
   public void playBackSound(int soundId){
	   if(backPlayer != null){
		   backPlayer.release();
	   }
	   backPlayer = MediaPlayer.create(mContext, soundId);
	   backPlayer.setOnCompletionListener(new OnCompletionListener() {    

           public void onCompletion(MediaPlayer mp) {    
               try {    
                   mp.stop();    
                   mp.release(); 
               } catch (Exception e) {    
            	   Utils.error_log("media player onCompletion" , e);
               }    
           }    
       }); 
	   backPlayer.setLooping(true);    
	   backPlayer.start();
   }
   

}
