/*
 * Loads the user's audio list from VK on a background thread and turns each track into a map keyed
 * by the ATTRIBUTE_* constants, dropping tracks whose title and artist both miss the filter
 * string. The same object also drives one MediaPlayer over that filtered list. loadInBackground
 * starts an asynchronous VK request and polls every 100 ms until the listener stores a response or
 * an error. Once a response is cached, later loads skip the request and only filter again. The
 * playback methods share currentPlayed, playedUrl and playState, and the completion listener calls
 * playNext, so tracks follow one another until the list ends.
 */
package ru.si001.vkaudio;

import android.app.PendingIntent;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;
import android.widget.Toast;

import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiAudio;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Список аудиозаписей + загрузчик
 * + еще и реализация media player
 */
public class ListAudioLoader extends AsyncTaskLoader<List<Map<String, Object>>> {

    static final String ATTRIBUTE_NAME_ARTIST = "artist";
    static final String ATTRIBUTE_NAME_TITLE = "audio_name";
    static final String ATTRIBUTE_NAME_DURATION = "duration";
    static final String ATTRIBUTE_NAME_URL = "https";
    /**
     * Holds the track's position in the full, unfiltered response, not its position in
     * filtered_data.
     */
    static final String ATTRIBUTE_INDEX = "index";

    final String LOG_TAG = "si001Loader";


    // константы для установки состояния плеера
    static final int IS_PLAYED = 1;
    static final int IS_PAUSED = 2;
    /**
     * IS_PAUSED differs from IS_STOPPED in one way: only from IS_PAUSED can playMusic resume the
     * same URL without preparing it again.
     */
    static final int IS_STOPPED = 3;

    // ссылка на отфильтрованные данные
    private ArrayList<Map<String, Object>> filtered_data = new ArrayList<>();

    // указатель, какая запись сейчас играет
    private int currentPlayed = -1;

    // указатель, ссылка на URL, кt сейчас играет
    private String playedUrl = "";

    // указатель, признак того, что плей лист будет "перемешан" (воспроизведен в случайном порядке)
    private boolean shuffle = false;

    // указатель, состояние media player (IS_PLAYED, IS_PAUSED, IS_STOPPED)
    private int playState = IS_STOPPED;

    // PendingIntent, который отправляется по окончании воспроизведения трека
    private PendingIntent pendingintent = null;

    // указатель, на строку фильтра
    private String filter = "";
    /**
     * A null or empty filter keeps every track, and matching ignores case; a new filter takes
     * effect only on the next load.
     */
    public String getFilter() {
        return filter;
    }
    public void setFilter(String f) {
        filter = f;
    }

    // объект для обработки ошибок и результата VK запроса
    private VKResponse vk_response = null;
    private VKError vk_error = null;
    /**
     * The request listener writes these fields and the polling loop in loadInBackground reads them
     * from another thread, so the accessors lock the loader.
     */
    public synchronized void setVKResponse(VKResponse r) {
        vk_response = r;
    }

    public synchronized VKResponse getVKResponse() {
        return vk_response;
    }

    public synchronized void setVKError(VKError e) { vk_error = e; }

    public synchronized VKError getVKError() { return vk_error; }

    /**
     * Lives as long as the loader; onDestroy sets it to null, and no playback method may be called
     * after that.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();

    public ListAudioLoader(Context context, Bundle bundle) {
        super(context);
        // The bundle must carry a PendingIntent under MainActivity.PENDINGINTENT. It is sent after
        // every finished track.
        pendingintent = (PendingIntent) bundle.get(MainActivity.PENDINGINTENT);
        Log.d(LOG_TAG, hashCode() + " create ListAudioLoader");
    }

    @Override
    public List<Map<String, Object>> loadInBackground() {

        Log.d(LOG_TAG, hashCode() + " loadInBackground start");

        // Only a missing response starts a request, so once a response is cached a reload only
        // filters again; after an error the response stays null, so the next load retries.
        if(getVKResponse() == null) {
            // a new request starts without the error of an earlier one
            setVKError(null);
            VKRequest req = VKApi.audio().get();

            req.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    setVKResponse(response);
                }

                @Override
                public void onError(VKError error) {
                    setVKError(error);
                }

                @Override
                public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
                }

                @Override
                public void attemptFailed(VKRequest request, int attemptNumber, int totalAttemptsCount) {}
            });

            // ждём ответа или ошибки от VK
            while(getVKResponse() == null && getVKError() == null) {
                try {
                    // If the thread is interrupted while waiting, the load ends with a null
                    // result.
                    TimeUnit.MILLISECONDS.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            if(vk_error != null) {
                // kept for the Toast, as a later load clears vk_error
                final VKError error = vk_error;
                // a Toast can only be shown from a thread with a Looper, so it goes to the main one
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), error.errorMessage, Toast.LENGTH_LONG).show();
                    }
                });
                // A null result reaches the loader's consumer, and the response stays null for the
                // next attempt.
                return null;
            }
        }

        ArrayList<Map<String, Object>> data = new ArrayList<>();
        // Builds rows only when parsedModel is a List of VKApiAudio; any other result gives an
        // empty list.
        if(getVKResponse() != null && vk_response.parsedModel instanceof List) {
            int index = 0;
            for(VKApiAudio audio : (List<VKApiAudio>) vk_response.parsedModel) {
                // проверить фильтр в имени и имени исполнителя
                if(getFilter() != null && !"".equals(getFilter())) {
                    // Matching is a lowercase substring test, e.g. filter "Rock" keeps title "Hard
                    // rock". Skipped tracks still advance index, so for tracks A, B, C where only
                    // C matches, C gets index 2.
                    if(!((audio.title != null && audio.title.toLowerCase().contains(getFilter().toLowerCase())) ||
                         (audio.artist != null && audio.artist.toLowerCase().contains(getFilter().toLowerCase())))) {
                        index++;
                        continue;
                    }
                }

                // The duration goes in as an int of seconds; ListLineAdapter casts it back to int.
                Map<String, Object> m = new HashMap<>();
                m.put(ATTRIBUTE_NAME_TITLE, audio.title);
                m.put(ATTRIBUTE_NAME_ARTIST, audio.artist);
                m.put(ATTRIBUTE_NAME_DURATION, audio.duration);
                m.put(ATTRIBUTE_NAME_URL, audio.url);
                m.put(ATTRIBUTE_INDEX, index);
                data.add(m);

                index++;
            }
        }

        // set only when whole, as the main thread reads it for the next track
        filtered_data = data;
        return filtered_data;
    }

    /**
     * Stops the player if it is playing, then releases it.
     */
    public void onDestroy() {
        if(mediaPlayer != null)
        {
            if(mediaPlayer.isPlaying())
                mediaPlayer.stop();

            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public int getPlayState() {
        return playState;
    }

    /**
     * Pausing rather than stopping lets a later playMusic on the same URL resume; when nothing is
     * playing, the state becomes IS_STOPPED, which forces a fresh prepare next time.
     */
    public void stopMusic()  {
        if(getMediaPlayer().isPlaying()) {
            getMediaPlayer().pause();
            playState = IS_PAUSED;
        }
        else
            playState = IS_STOPPED;
    }

    /**
     * Returns false and changes nothing when indx is outside filtered_data; it asks for a resume
     * only when indx equals the track already current.
     */
    public boolean playMusic(int indx) {
        boolean time_to_play = false;
        if(indx >= 0 && indx < getFilteredData().size()) {

            Map<String, Object> model = getFilteredData().get(indx);
            String mPath = (String) model.get(ListAudioLoader.ATTRIBUTE_NAME_URL);
            time_to_play = true;

            playMusic(mPath, currentPlayed == indx);
            currentPlayed = indx;
        }
        return time_to_play;
    }


    /**
     * Resumes only when the player is paused, resume is true and the URL matches; otherwise it
     * loads mPath from scratch. playState becomes IS_PLAYED at once, before preparation has
     * finished.
     */
    public void playMusic(String mPath, boolean resume)  {

        if(playState == IS_PAUSED &&
                resume &&
                mPath != null && mPath.equals(playedUrl))
            getMediaPlayer().start();
        else {
            playedUrl = mPath;

            if (getMediaPlayer().isPlaying())
                getMediaPlayer().stop();

            // The player is reused across tracks, so reset returns it to the idle state that
            // setDataSource requires.
            getMediaPlayer().reset();

            getMediaPlayer().setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                getMediaPlayer().setDataSource(mPath);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                // по готовности сразу запускаем воспроизведение
                getMediaPlayer().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });

                // загружаем на завершении воспроизведения следующий
                getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // playNext runs before the intent is sent, so whoever receives it already
                        // sees the new currentPlayed.
                        playNext();
                        try {
                            pendingintent.send();
                        } catch (PendingIntent.CanceledException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Returns at once; the onPrepared listener set above starts playback when the
                // stream is ready.
                getMediaPlayer().prepareAsync();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        playState = IS_PLAYED;
    }

    public void playNext() {
        if(isShuffle()) {
            // случайный индекс, пока не попадём в границы списка
            do {
                // Math.round(random * size) gives 0..size, and size itself is out of range, so it
                // is rejected and the loop draws again; e.g. size 4 and random 0.9 give 3.6, which
                // rounds to 4 and is redrawn. With an empty list the loop ends and the sequential
                // branch below runs.
                int newcurr = (int) Math.round(Math.random() * filtered_data.size());
                if(newcurr < filtered_data.size()) {
                    playMusic(newcurr);
                    return;
                }
            } while (!filtered_data.isEmpty());
        }

        // At the last index the list ends, e.g. size 5 and currentPlayed 4 stop playback and reset
        // currentPlayed to -1.
        if(currentPlayed >= filtered_data.size() - 1) {
            // мы дошли до конца списка, дальше не воспроизводим ничего
            currentPlayed = -1;
            stopMusic();
        } else {
            currentPlayed++;
            playMusic(currentPlayed);
        }
    }

    public void playPrev() {

        if(isShuffle()) {
            // см. аналогичный метод playNext() для понимания
            int newcurr;
            do {
                newcurr = (int) Math.round(Math.random() * filtered_data.size());
                if(newcurr < filtered_data.size()) {
                    playMusic(newcurr);
                    return;
                }
            } while(!filtered_data.isEmpty());
        }

        // Stops when the current track is the first one (0) or no track is current (-1).
        if(currentPlayed < 1) {
            currentPlayed = -1;
            stopMusic();
        } else {
            currentPlayed--;
            playMusic(currentPlayed);
        }
    }

    public int getCurrentPlayed() {
        return currentPlayed;
    }

    public String getPlayedUrl() {
        return playedUrl;
    }

    // задаёт текущую запись и сбрасывает состояние плеера в "остановлен"
    public void setCurrentPlayed(int new_index) {
        // Forcing IS_STOPPED makes the next playMusic prepare the track from scratch, even when it
        // is the same URL.
        currentPlayed = new_index;
        playState = IS_STOPPED;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * loadInBackground replaces this list as a whole, so callers holding the old reference keep
     * the old rows.
     */
    public ArrayList<Map<String, Object>> getFilteredData() {
        return filtered_data;
    }

    public boolean isShuffle() {
        return shuffle;
    }

    public void setShuffle(boolean new_shuffle) {
        shuffle = new_shuffle;
    }

    // находит индекс композиции в отфильтрованном списке
    public int findCurrentUrlIndex() {
        // Returns the first filtered row whose URL equals playedUrl, or -1 when the filter
        // excludes the playing track.
        int index = 0;
        for(Map<String, Object> m : filtered_data) {
            String m_url = (String)m.get(ListAudioLoader.ATTRIBUTE_NAME_URL);
            if(playedUrl.equals(m_url)) {
                return index;
            }
            index++;
        }

        return -1;
    }

}
