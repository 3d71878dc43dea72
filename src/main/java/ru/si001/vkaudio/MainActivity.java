/*
 * Shows a track list and a player screen as fragments swapped in one container, with one
 * ListAudioLoader doing both loading and playback. onCreate starts the loader and hands it a
 * PendingIntent from createPendingResult, so results sent through it come back to onActivityResult
 * under LOADER_AUDIO_ID. From there, actualizePlayInfo refreshes either the player labels or the
 * highlighted list row. Filter edits reload the loader, and onLoadFinished rebinds the ListView.
 * The field current_played_in_interface remembers which row is drawn as playing, so that row's
 * highlight can be cleared before another row is marked.
 */
package ru.si001.vkaudio;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Map;

/**
 * Uses the raw LoaderCallbacks type, so loader results arrive as Object and are cast in
 * onLoadFinished.
 */
public class MainActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks {

    /**
     * Serves both as the loader id and as the request code of the pending result, which is how
     * onActivityResult recognises the loader's messages.
     */
    public static final int LOADER_AUDIO_ID = 1;
    public static final String LOG_TAG = "si001MainActivity";
    /**
     * Preference key under which the shuffle flag is saved in onPlayShuffleClick and read back in
     * onStart.
     */
    public static final String PLAYSHUFFLE = "playshuffle";
    public static final String PENDINGINTENT = "PendingIntent";

    /**
     * Absolute position in the filtered list of the row currently drawn as playing; -1 means no
     * row is marked.
     */
    private int current_played_in_interface = -1;
    public synchronized void setCurrentPlayedInInterface(int _current_played_in_interface){
        current_played_in_interface = _current_played_in_interface;
    }

    /**
     * The one loader instance that every playback control below goes through; it stays null until
     * onCreate fetches it.
     */
    ListAudioLoader trackListLoader = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        final Fragment list = getListFragmentClass();
        FragmentTransaction fTrans = getSupportFragmentManager()
                .beginTransaction();
        // a restored activity gets its fragments back from the fragment manager
        if(savedInstanceState == null) fTrans.add(R.id.main_content, list);
        fTrans.commit();

        //Завершающий этап загрузки - загружаем информацию по плейлисту - то что можно загрузить в фоне - будем загружать через Loader
        Bundle bndl = new Bundle();

        Intent intent = new Intent();
        // The empty Intent only carries the request code; when the loader sends this
        // PendingIntent, onActivityResult runs with requestCode LOADER_AUDIO_ID.
        PendingIntent pi = createPendingResult(LOADER_AUDIO_ID, intent, 0);

        bndl.putParcelable(PENDINGINTENT, pi);
        // initLoader calls onCreateLoader only when no loader with this id exists yet; otherwise
        // it returns the existing one, so getLoader then yields that instance, and the cast
        // depends on onCreateLoader building a ListAudioLoader.
        getSupportLoaderManager().initLoader(LOADER_AUDIO_ID, bndl, this);
        Loader loader = getSupportLoaderManager().getLoader(LOADER_AUDIO_ID);
        trackListLoader = (ListAudioLoader)loader;

        // forceLoad starts a load at once, and its data reach onLoadFinished.
        trackListLoader.forceLoad();
    }

    public void onStart() {
        super.onStart();

        // getPreferences is private to this activity; the default of false means shuffle is off
        // until the user turns it on.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        boolean shuffle = prefs.getBoolean(PLAYSHUFFLE, false);
        trackListLoader.setShuffle(shuffle);
        // Repaints the shuffle button from the flag just set, without a toast.
        actualizeShuffle(findViewById(R.id.button_play_shuffle), false);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Only the loader's request code triggers a refresh; resultCode and data are ignored.
        switch (requestCode){
            case LOADER_AUDIO_ID:
                actualizePlayInfo();
                break;
            default:
                break;
        }

    }

    /**
     * Setting empty text fires the filter's TextWatcher, which calls updateFilter with "" and
     * reloads the list.
     */
    public void onClearFilterClick(View v){
        switch (v.getId()){
            case R.id.button_filter_clear:
                EditText filter = (EditText)findViewById(R.id.textViewFilter);
                filter.setText("");
                break;
            default:
                break;
        }
    }

    public void updateFilter(String newfilter){
        //теоретически в этом инстансе должен быть наш класс в "обертке"

        Loader loader =  getSupportLoaderManager().getLoader(LOADER_AUDIO_ID);
        ListAudioLoader thisloader = (ListAudioLoader)loader;
        // The new filter takes effect only with the reload below, whose result is bound in
        // onLoadFinished.
        thisloader.setFilter(newfilter);
        loader.forceLoad();
    }

    /**
     * item is an index among the ListView's visible children, not an adapter position; the result
     * is null for a negative index or one not below the filtered size.
     */
    public LinearLayout getListViewItem(int item){
        LinearLayout currentlayout = null;
        ListView listview = (ListView)findViewById(R.id.listViewAudio);
        if(item >= 0) {
            // именно <, а не <=, потому что нумерация с нуля
            if (item < trackListLoader.getFilteredData().size()) {
                currentlayout = (LinearLayout) listview.getChildAt(item);
            }
        }
        return currentlayout;
    }

    public void currentLineListButtonSetToPause(boolean pause){
        if(pause) {
            // Turns the loader's absolute position into a child index, e.g. current track 12 with
            // first visible row 10 gives child 2; a row scrolled out of view yields no child, and
            // no highlight is drawn.
            LinearLayout playedLine = getListViewItem(trackListLoader.getCurrentPlayed() - ((ListView) findViewById(R.id.listViewAudio)).getFirstVisiblePosition());
            //получение view по listview.getChildAt именно FirstVisiblePosition, а не getSelectedItemPosition!
            //несмотря на то что это в общем-то нелогичная штука
            current_played_in_interface = trackListLoader.getCurrentPlayed();
            if (playedLine != null) {
                playedLine.setBackgroundResource(R.color.selected_line);
                Button playBtn = (Button) playedLine.findViewById(R.id.playstop_button);
                playBtn.setBackgroundResource(android.R.drawable.ic_media_pause);
            }
        }else{
            // Uses the remembered row, not the loader's current track, so the row drawn as playing
            // is the one cleared even after the loader has moved to another track.
            LinearLayout playedLine = getListViewItem(current_played_in_interface - ((ListView) findViewById(R.id.listViewAudio)).getFirstVisiblePosition());
            current_played_in_interface = -1;
            if (playedLine != null) {
                playedLine.setBackgroundColor(Color.TRANSPARENT);
                Button playBtn = (Button) playedLine.findViewById(R.id.playstop_button);
                playBtn.setBackgroundResource(android.R.drawable.ic_media_play);
            }
        }
    }

    public void onClickListButton(View v){

        ListView listAudio = (ListView) findViewById(R.id.listViewAudio);
        // getPositionForView gives the adapter position of the row holding the clicked button.
        int clicked_position = listAudio.getPositionForView(v);

        onClickListButton(clicked_position);
    }

    public void onClickListButton(int clicked_position){

        Log.d(LOG_TAG, "onClickListButton:");

        // The state is read before the stop below changes it; the play decision further down uses
        // this entry state.
        int enter_state = trackListLoader.getPlayState();

        if(current_played_in_interface >= 0){
            //если current_played_in_interface >= 0, то в этот момент должно выполниться:
            //1. в списке вернуть подсветку текущей строки
            currentLineListButtonSetToPause(false);
            //2. проверить если uses режим воспроизведения то остановить музыку
            if(trackListLoader.getPlayState() == ListAudioLoader.IS_PLAYED){
                trackListLoader.stopMusic();
            }
        }
              // и теперь продолжаем
            // 3.2 проверять нажата ли СЕЙЧАС кнопка "играть" или кнопка "стоп"
            // если нажата "играть" - переходить
            // - установить эту строку как текущую
            // - запустить трек в плеере и подсветить строку
            // иначе - ничего не делать

        if(enter_state == ListAudioLoader.IS_PAUSED || trackListLoader.getCurrentPlayed() != clicked_position) {
                // Reached when the entry state was IS_PAUSED or another row was clicked; clicking
                // the row that was playing only stops it.
                trackListLoader.playMusic(clicked_position);

                //текущая строка подсвечивается в списке
                currentLineListButtonSetToPause(true);
            }
        }

    /**
     * Clears the old highlight and starts the clicked track, unless that track is already playing,
     * then swaps in the player screen.
     */
    public void onClickListLine(View v){

        Log.d(LOG_TAG, "onClickListLine:");
        // снимаем подсветку с текущей строки
        currentLineListButtonSetToPause(false);

        // надо вызвать проигрывание на экране выбрана вот эту строка
        int clicked_position = ((ListView)findViewById(R.id.listViewAudio)).getPositionForView(v);
        Log.d(LOG_TAG, "onClickTrackLine: getSelectedItemPosition:" + clicked_position);

        // Skips restarting when the clicked row is the track already playing.
        if(trackListLoader.getPlayState()!=ListAudioLoader.IS_PLAYED || trackListLoader.getCurrentPlayed() != clicked_position) {
            trackListLoader.playMusic(clicked_position);
        }

        final Fragment player = getPlayerFragmentClass();
        FragmentTransaction fTrans = getSupportFragmentManager()
                .beginTransaction();
        fTrans.replace(R.id.main_content, player);
        // Putting the swap on the back stack lets Back restore the list fragment, whose onResume
        // then redraws the playing row.
        fTrans.addToBackStack(null);
        fTrans.commit();

    }

    public void onPlayShuffleClick(View v){

        boolean shuffle = false;
        // Flips the loader's current flag; the new value is both applied and saved.
        if(!trackListLoader.isShuffle()) shuffle = true;
        trackListLoader.setShuffle(shuffle);
        actualizeShuffle(v, true);

        SharedPreferences sharedPreferences = getPreferences(MainActivity.MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPreferences.edit();
        ed.putBoolean(PLAYSHUFFLE, shuffle);
        // commit writes synchronously, so the next onStart reads the value just saved.
        ed.commit();
    }

    /**
     * v is the shuffle button of whichever layout is showing; the toast is shown only for a user's
     * click.
     */
    public void actualizeShuffle(View v, boolean toast){
        if(trackListLoader.isShuffle()){
            v.setBackgroundResource(R.drawable.btn_shuffle_on);
            if(toast) Toast.makeText(this, R.string.shuffle_on, Toast.LENGTH_LONG).show();
        }else{
            v.setBackgroundResource(R.drawable.btn_shuffle);
            if(toast) Toast.makeText(this, R.string.shuffle_off, Toast.LENGTH_LONG).show();
        }
    }

    public void onClickButtonPlay(View v){ //воспроизведение / остановка
        // The icon is swapped before the call; when not playing, the loader's current track is
        // played again rather than a new one.
        if(trackListLoader.getPlayState()==ListAudioLoader.IS_PLAYED) {
            findViewById(R.id.button_Play).setBackgroundResource(android.R.drawable.ic_media_play);
            trackListLoader.stopMusic();
        }else{
            findViewById(R.id.button_Play).setBackgroundResource(android.R.drawable.ic_media_pause);
            trackListLoader.playMusic(trackListLoader.getCurrentPlayed());
        }
    }

    public void onClickButtonPrev(View v){ //переход к предыдущему треку

        int current = trackListLoader.getCurrentPlayed();
        // At the first track nothing happens; when not playing, only stopMusic is called and the
        // current track is not moved.
        if(current > 0){
            if(trackListLoader.getPlayState()==ListAudioLoader.IS_PLAYED) {
                trackListLoader.playPrev();
            }else{
                trackListLoader.stopMusic();
            }
        }
        showTrackinfo();
    }

    public void onClickButtonNext(View v){ //переход к следующему треку

        int current = trackListLoader.getCurrentPlayed();
        // The move happens through playNext only while playing; otherwise stopMusic is called, and
        // the labels are refreshed either way.
        if(current < trackListLoader.getFilteredData().size()){
            current++;
            if(trackListLoader.getPlayState()==ListAudioLoader.IS_PLAYED) {
                trackListLoader.playNext();
            }else{
                trackListLoader.stopMusic();
            }
        }
        showTrackinfo();
    }

    public void showTrackinfo(){
        int current_position = trackListLoader.getCurrentPlayed();
        // The range check skips the update when no track is current (-1) or the index lies beyond
        // a narrower filtered list.
        if(current_position >=0 && current_position < trackListLoader.getFilteredData().size()) {
            Map<String, Object> current_record = trackListLoader.getFilteredData().get(current_position);

            TextView tv;
            tv = (TextView) findViewById(R.id.tv_artist);
            tv.setText((String) current_record.get(ListAudioLoader.ATTRIBUTE_NAME_ARTIST));
            tv = (TextView) findViewById(R.id.tv_title);
            tv.setText((String) current_record.get(ListAudioLoader.ATTRIBUTE_NAME_TITLE));
            tv = (TextView) findViewById(R.id.tv_duration);
            // The duration is stored as an Integer and formatted by
            // ListLineAdapter.durationToString.
            tv.setText(ListLineAdapter.durationToString(((Integer) current_record.get(ListAudioLoader.ATTRIBUTE_NAME_DURATION)).intValue()));
        }
    }

    public void actualizeListPlay(){
        //если плеер играет, то ставим кнопку текущей строки в "пауза"
        if(trackListLoader.getPlayState()==ListAudioLoader.IS_PLAYED){//состояние играет
            ListView list = (ListView)findViewById(R.id.listViewAudio);
            int index = trackListLoader.getCurrentPlayed();
            // Scrolls only to an index inside the filtered list; the highlight below is still
            // attempted and draws nothing when no visible row matches.
            if(index < trackListLoader.getFilteredData().size())
                list.smoothScrollToPosition(index);
            currentLineListButtonSetToPause(true);
        }
    }
    public void actualizePlayInfo(){
        Button button_play = (Button)findViewById(R.id.button_Play);
        // button_Play exists only in the player layout, so finding it tells which screen is
        // showing.
        if(button_play != null) {
        //этот if проверяет нам на то - это прилетела инфа из кнопок в плеере или из листа??
            showTrackinfo();
        }else{
            // Clears the row drawn as playing before marking the loader's current one, so two rows
            // are never left highlighted.
            currentLineListButtonSetToPause(false);
            actualizeListPlay();
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Loader result = null;
        if(id == LOADER_AUDIO_ID){
            // args carry the PendingIntent put in by onCreate.
            result = new ListAudioLoader(this, args);
            Log.d(LOG_TAG, "onCreateLoader: " + result.hashCode());
        }
        return result;
    }

    @Override
    public void onLoadFinished(Loader loader, Object result) {
        Log.d(LOG_TAG, "onLoadFinished for loader "+loader.hashCode()+" - "+result);
        // null after a VK error: the loader has shown its message and the list stays empty
        // and no list view while the player screen shows: its filter reloads the list on Back
        if(result == null || findViewById(R.id.listViewAudio) == null) return;
        // Unchecked cast: each map is one track keyed by the loader's ATTRIBUTE_NAME_* names.
        List<Map<String, Object>> result_typed = (List<Map<String, Object>>)result;

        Log.d(LOG_TAG, result.toString());

        // The adapter is given the loader as well as the data.
        ListLineAdapter listAudioAdapter = new ListLineAdapter(this, result_typed, trackListLoader);
        ListView lvAudio = (ListView) findViewById(R.id.listViewAudio);
        lvAudio.setAdapter(listAudioAdapter);
        // A new adapter rebuilds the rows, so the playing row is scrolled to and highlighted
        // again.
        actualizeListPlay();
    }

    @Override
    public void onLoaderReset(Loader loader) {
        Log.d(LOG_TAG, "onLoaderReset for loader "+loader.hashCode());
    }

    public void onDestroy(){
        super.onDestroy();
        // The loader's cleanup is tied to the activity's end, since the loader is created with
        // this activity; a configuration change hands the loader and its player on to the new one.
        if(!isChangingConfigurations()) trackListLoader.onDestroy();
    }

    /**
     * A new list fragment is created on each call; onCreate adds it only on a fresh start.
     */
    public Fragment getListFragmentClass(){
        return new ListAudioFragment();
    }

    // Named static classes, so that the fragment manager can make them again on restore.
    public static class ListAudioFragment extends Fragment {

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                // attachToRoot is false because the fragment transaction attaches the view.
                View v = inflater.inflate(R.layout.fragment_list_audio, container, false);

                ((MainActivity) getActivity()).actualizeShuffle(v.findViewById(R.id.button_play_shuffle), false);

                EditText filter_editor = (EditText)v.findViewById(R.id.textViewFilter);
                // Every change to the filter text triggers a full reload through updateFilter.
                filter_editor.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        ((MainActivity) getActivity()).updateFilter(s.toString());
                    }
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }
                });

                return v;
            }

            @Override
            public void onResume(){
                super.onResume();

                ((MainActivity) getActivity()).actualizeListPlay();
            }

    }

    public Fragment getPlayerFragmentClass(){
        return new PlayerFragment();
    }

    public static class PlayerFragment extends Fragment {

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

                // Inflated without attaching, since replace in onClickListLine places the
                // fragment.
                View currentview = inflater.inflate(R.layout.fragment_player, container, false);

                ((MainActivity) getActivity()).actualizeShuffle(currentview.findViewById(R.id.button_play_shuffle), false);
                return currentview;
            }

            @Override
            public void onStart(){
                super.onStart();

                ((MainActivity) getActivity()).showTrackinfo();
            }

    }

}
