/*
 * Fills each row of the track list from a loader map: artist, title, duration formatted as H:M:SS
 * or M:SS, and a play/pause button. A row whose URL is the loader's playing URL, while the loader
 * is in IS_PLAYED, gets the pause icon and the selected background, and reports its position to
 * MainActivity.
 */
package ru.si001.vkaudio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Адаптер - отображает список композиций
 */
public class ListLineAdapter extends ArrayAdapter {
    private final Context context;
    private final List<Map<String, Object>> values;
    private final ListAudioLoader loader;

    public ListLineAdapter(Context context, List<Map<String, Object>> list_values, ListAudioLoader ldr) {

        // The list passed in is the adapter's backing data, so the row count follows it.
        super(context, R.layout.fragment_list_audio_item, list_values);

        this.context = context;
        this.values = list_values;
        loader = ldr;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is not reused, so each row starts fresh and the else branch below never has
        // to clear an old highlight.
        View rowView = inflater.inflate(R.layout.fragment_list_audio_item, parent, false);

        TextView textArtist = (TextView) rowView.findViewById(R.id.artist);
        TextView textTitle = (TextView) rowView.findViewById(R.id.title);
        TextView textDuration = (TextView) rowView.findViewById(R.id.duration);
        Button buttonStartStop=  (Button) rowView.findViewById(R.id.playstop_button);

        Map<String, Object> rowdata = values.get(position);
        textArtist.setText((String)rowdata.get(ListAudioLoader.ATTRIBUTE_NAME_ARTIST));
        textTitle.setText((String)rowdata.get(ListAudioLoader.ATTRIBUTE_NAME_TITLE));
        // The duration value must be an Integer; any other type fails the cast.
        textDuration.setText(durationToString((int)rowdata.get(ListAudioLoader.ATTRIBUTE_NAME_DURATION)));

        String mPath = (String)rowdata.get(ListAudioLoader.ATTRIBUTE_NAME_URL);

        // делаем кнопку Play/Stop квадратной
        buttonStartStop.setWidth(buttonStartStop.getHeight());

        // The adapter's context must be a MainActivity, as the highlighted row calls it back with
        // its position.
        if(loader.getPlayState() == ListAudioLoader.IS_PLAYED && mPath.equals(loader.getPlayedUrl())) {
            buttonStartStop.setBackgroundResource(android.R.drawable.ic_media_pause);
            ((MainActivity)getContext()).setCurrentPlayedInInterface(position);
            rowView.setBackgroundResource(R.color.selected_line);
        } else {
            buttonStartStop.setBackgroundResource(android.R.drawable.ic_media_play);
        }

        return rowView;
    }

    /**
     * For example, 3725 gives hour 1, minute 62 - 60 = 2 and second 3725 - 3720 = 5, so "1:2:05";
     * 185 gives "3:05". Minutes are never zero-padded, and Math.round gets an int that integer
     * division has already floored.
     */
    public static String durationToString(int durationParam) {

        int fullHour = durationParam / 3600;
        int fullMin = (durationParam / 60) - fullHour * 60;
        int fullDur = durationParam - Math.round(durationParam / 60) * 60;

        return ((fullHour > 0)? (fullHour + ":") : "") + fullMin + ":" + ((fullDur < 10)? "0" : "") + fullDur;

    }
}
