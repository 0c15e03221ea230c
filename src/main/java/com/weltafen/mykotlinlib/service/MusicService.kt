/*
 * Plays a looping background track and a playlist of voice phrases, each on its own MediaPlayer,
 * as a bound Android service. A client binds through MusicServiceBinder, loads paths, black list
 * and favorites with setCategory, then calls playCategory. playPhrases picks an index with
 * getNextId, starts it, and schedules itself again on a Timer after the phrase length plus a gap.
 * A second Timer counts sleep ticks and, once the amount is used up, stops the phrases and pauses
 * the music. Timer tasks run on Timer threads, lock the service and act only if their Timer is
 * still the current one.
 */
package com.weltafen.mykotlinlib.service

import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import android.util.Log
import java.util.Timer
import java.util.TimerTask

class MusicService : Service() {
    /**
     * Index into playList of the phrase last started; getNextId starts its search from here.
     */
    var currentVoice: Int = 0
    var mediaPlayer: MediaPlayer? = null
    var backgroundMusicPlayer: MediaPlayer? = null
    var timer: Timer? = null
    var timerOff: Timer? = null
    var playList = ArrayList<String>()
    /**
     * Holds playList indices parsed in setCategory; getNextId skips these indices.
     */
    var blackList = ArrayList<Int>()
    var favoritesList = ArrayList<Int>()

    //Declare the binder for client access.
    private val binder = MusicServiceBinder()
    private var voiceVolume: Float = 1f
    private var musicVolume: Float = 1f
    /**
     * Gap in milliseconds added after each phrase's duration before the next one starts.
     */
    private var distanceTime: Int = 1000 // default value 1 second
    /**
     * Counted in one-second ticks: each timerOff task adds 1 to timerOffSpent until it reaches
     * timerOffAmount.
     */
    private var timerOffAmount: Float = 0f
    private var timerOffSpent: Float = 0f
    /**
     * Each phrase plays repeatPhraseCount times; phrasePlayedTimes starts at 1 because the first
     * play already counts.
     */
    private var repeatPhraseCount: Int = 1
    private var phrasePlayedTimes: Int = 1


    //Notification class
    private lateinit var notificationHelper: ForegraundNotificationHelper

    /**
     * History of started indices in order, repeats included, read by clients through the getters
     * below.
     */
    private val playedPhrases = ArrayList<Int>()


    /**
     * define binder class
     */
    inner class MusicServiceBinder : Binder() {
        // Hands the outer service itself to bound clients so they call its methods directly.
        val service: MusicService
            get() = this@MusicService
    }

    override fun onCreate() {
        super.onCreate()
        Log.d("MusicService!!!", "onCreate ============== ==================" )
        initNotification()
        // Both timers exist from creation; the stop methods cancel and replace them rather than
        // null them.
        timer = Timer()
        timerOff = Timer()
    }

    /**
     * Initialize the notification
     */
    fun initNotification() {
        Log.d("MusicService!!!", "initNotification ============== ==================" )
        notificationHelper = ForegraundNotificationHelper(this)
        notificationHelper.init()
        notificationHelper.startNotification("(◕‿◕✿)")
    }

    /**
     *  Remove the notifications
     */
    fun removeNotification(){
        Log.d("MusicService!!!", "removeNotification: ==================== ====================" )
        notificationHelper.removeNotification()
    }


    /**
     * Clear the playlist
     */
    fun clearPlaylist(){
        playList.clear()
    }


    fun getCurrentPhraseIndex(): Int{
        return currentVoice;
    }

    fun getPlayedPhrasesCount(): Int{
        return playedPhrases.size
    }

    /**
     * Get the played phrases ID from the list
     */
    fun getPlayedPhrasesIndex(arrayIndex: Int): Int{
        return  playedPhrases[arrayIndex]
    }

    /**
     * remove all items from the list
     */
    fun clearPlayedPhrasesList(){
        playedPhrases.clear()
    }



    /**
     * start the background music
     * @param path string
     */
    fun startMusic(path: String) {
        Log.d("MusicService!!!", "====================" )
        backgroundMusicPlayer?.release()

        // MediaPlayer.create returns null when the path cannot be prepared, so the safe calls
        // below then do nothing.
        backgroundMusicPlayer = MediaPlayer.create(this, Uri.parse(path))
        backgroundMusicPlayer?.setVolume(musicVolume, musicVolume)
        backgroundMusicPlayer?.isLooping = true
        backgroundMusicPlayer?.start()
    }

    fun setMusicVolume(state: Float){
        musicVolume = state
        backgroundMusicPlayer?.setVolume(musicVolume, musicVolume)
    }

    @Synchronized
    fun setVoiceVolume(state: Float){
        voiceVolume = state
        mediaPlayer?.setVolume(voiceVolume, voiceVolume)
    }

    fun setPhrasesDistance(time: Int) {
        distanceTime = time
    }


    fun pauseMusic(){
        backgroundMusicPlayer?.pause()
    }

    fun playMusic(){
        backgroundMusicPlayer?.start()
    }

    fun setCategory(paths: ArrayList<String>, categoryName: String, blackIds: ArrayList<String>, favoriteIds: ArrayList<String>){
        notificationHelper.startNotification(categoryName)
        // Keeps the caller's list itself, so later changes to it by the caller show up here; the
        // id lists must hold numeric strings or toInt throws.
        playList = paths;

        val blackIntegers: List<Int> = blackIds.map() { it.toInt()}
        blackList.clear()
        blackList.addAll(blackIntegers)

        val favoriteIntegers: List<Int> = favoriteIds.map() { it.toInt()}
        favoritesList.clear()
        favoritesList.addAll(favoriteIntegers)

        Log.d("MusicService!!!", "setCategory: ================= PlayList size is:"+playList.size.toString() )
    }


    fun setCurrentVoiceIndex(currentVoice: Int = 0){
        this.currentVoice = currentVoice
    }

    /**
     * Set the timer-off params
     */
    fun setTimerOffParams(timerOffAmount: Float = 0f, timerOffSpent: Float = 0f){
        Log.d("MusicService!!!", ":setTimerOffParams: ${timerOffAmount}/${timerOffSpent}====== SERVICE TIMER ==================" )
        this.timerOffAmount = timerOffAmount
        this.timerOffSpent = timerOffSpent
    }

    fun getTimeOffSpent(): Float{
        Log.d("MusicService!!!", "getTimeOffSpent ============== ==================" )
        return timerOffSpent
    }

    fun SetRepeatPhraseCount(count: Int){
        repeatPhraseCount = count
    }

    fun playTimerOff(){
        // Example: amount 600, spent 599 gives 1, so one more tick is scheduled; that tick makes
        // spent 600 and stops playback.
        val runningTime = timerOffAmount - timerOffSpent
        Log.d("MusicService!!!", "playTimerOff ${runningTime} ============== ==================" )

        if(runningTime > 0){
            val current = timerOff
            // A one-shot task; the countdown continues only because IncreaseTimerOffSpent calls
            // playTimerOff again.
            timerOff?.schedule(object: TimerTask(){
                override fun run() {
                    // A tick already running when stopTimerOff replaced the timer ends here.
                    synchronized(this@MusicService) { if (timerOff === current) IncreaseTimerOffSpent() }
                }
            }, 1000)
        }
    }

    @Synchronized
    fun stopTimerOff(){
        timerOff?.cancel()
        // A cancelled Timer cannot schedule new tasks, so a fresh one is needed for the next
        // countdown.
        timerOff = Timer()
    }

    fun IncreaseTimerOffSpent(){
        timerOffSpent = timerOffSpent + 1
        val timeOffReming = timerOffAmount - timerOffSpent
        if(timeOffReming > 0){
            playTimerOff()
        }else{
            stopCategory()
            pauseMusic()
        }
    }

    /**
     * Start play
     */
    fun playCategory(){
        Log.d("MusicService!!!", "playCategory ================== ====================" )
        playPhrases()
    }

    /**
     * Stop play
     */
    @Synchronized
    fun stopCategory(){
        Log.d("MusicService!!!", "stopCategory ================== ====================" )
        // Cancels the pending next-phrase task; the new Timer lets playCategory schedule again
        // later.
        timer?.cancel()
        timer = Timer()
        notificationHelper.startNotification("(◕‿◕✿)")
        mediaPlayer?.stop()
        mediaPlayer?.reset()
    }

    /**
     * Loop play the phrases
     */
    @Synchronized
    private fun playPhrases(){
        Log.d("MusicService!!!", "playPhrases: PHRASES COUNT ======== "+playList.size.toString() )
        if( playList.size > 0) {

            // Favorite and black-list ids are used as playList positions, so they must lie within
            // 0..size-1.
            currentVoice = getNextId(currentVoice, playList.size - 1)
            playedPhrases.add(currentVoice)
            mediaPlayer?.release()

            // Releasing first and creating anew means at most one voice player is held at a time.
            mediaPlayer = MediaPlayer.create(this, Uri.parse(playList[currentVoice]))
            mediaPlayer?.setVolume(voiceVolume, voiceVolume)
            mediaPlayer?.start()

            //Play next phrase once this one ends plus the distance time.
            startPlayList()
        }
    }

    /**
     * Schedule the next phrase
     */
    private fun startPlayList(){
        val current = timer
        timer?.schedule(object : TimerTask() {
            override fun run() {
                // Runs on the Timer thread, not the main thread, so every later phrase is started
                // from there. A task already running when stopCategory replaced the timer ends here.
                synchronized(this@MusicService) { if (timer === current) playPhrases() }
            }
        }, (mediaPlayer?.duration?.toLong() ?: 0L) + distanceTime)
    }

    /**
     * Get the next point ID
     * @param currentId Int
     * @param lastPointIndex Int
     * @return return next id
     */
    private fun getNextId(currentId: Int, lastPointIndex: Int): Int {
        // With repeatPhraseCount 2, the first call returns currentId and sets the count to 2; the
        // next call resets it to 1 and moves on.
        if(phrasePlayedTimes < repeatPhraseCount){
            phrasePlayedTimes = phrasePlayedTimes + 1
            return currentId
        }
        phrasePlayedTimes = 1


        //if contians favorities phrase
        if(favoritesList.size > 0){
            //Only one favority
            if(favoritesList.size == 1){
                return favoritesList[0]
            }

            //Get next farvorite phrase
            if(currentId <= lastPointIndex){
                // The range starts at currentId so that the index itself is excluded below rather
                // than by starting one higher.
                for (item in currentId..lastPointIndex){
                    if(favoritesList.contains(item) && item != currentId){
                        return item
                    }
                }
            }

            //There is no favority  phrase behind the current index
            for (item in 0..(currentId-1)){
                if(favoritesList.contains(item) ){
                    return item
                }
            }

        }


        //Get next phrase that not in the black list
        if( currentId <= lastPointIndex){
            for (item in currentId..lastPointIndex){
                if(!blackList.contains(item) && item != currentId){
                    return item
                }
            }
        }

        //There is no empty index behind the current index
        for (item in 0..(currentId-1)){
            if(!blackList.contains(item))
                return  item
        }


        //All of the index are in the black list
        return  currentId;

    } //End function



    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("MusicService!!!", "onStartCommand ============== ==================" )
        // Starting the service only resumes background music; START_NOT_STICKY means the system
        // does not recreate it after killing it.
        playMusic();
        return START_NOT_STICKY
    }

    override fun onStart(intent: Intent?, startId: Int) {

    }

    override fun onBind(intent: Intent?): IBinder? {
        return binder
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        Log.d("MusicService!!!", "onTaskRemoved ============== ==================" )
        // Swiping the app away stops the service, which leads to onDestroy.
        stopSelf()
    }

    override fun onDestroy() {
        Log.d("MusicService!!!", "onDestroy ============== ==================" )
        // Timers are cancelled first so no pending task starts a player while the players are
        // being released.
        timer?.cancel()
        timerOff?.cancel()
        removeNotification()
        mediaPlayer?.stop()
        mediaPlayer?.release()
        backgroundMusicPlayer?.stop()
        backgroundMusicPlayer?.release()
    }

    companion object {
        const val TYPE =  1
    }

} //end of services
