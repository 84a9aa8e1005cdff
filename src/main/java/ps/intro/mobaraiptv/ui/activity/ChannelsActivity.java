/*
 * Shows one category's items as a list of names. onCreate asks the repository for the channels of
 * PARENT_CATEGORY and fills the adapter when the callback arrives. The channels list is kept
 * beside the adapter so a click position maps back to a channel, whose title and stream URL go to
 * VlcVideoActivity.
 */
package ps.intro.mobaraiptv.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ps.intro.mobaraiptv.R;
import ps.intro.mobaraiptv.data.ContentRepository;
import ps.intro.mobaraiptv.data.model.Channel;

/**
 * lists the channels of PARENT_CATEGORY (-1 all channels, -5 the favorites); a click plays one.
 */
public class ChannelsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Empty until the load finishes. It and the adapter hold the same order, which is what lets
     * one position index both.
     */
    private List<Channel> channels = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channels);
        ListView channelsList = findViewById(R.id.lv_channels);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        channelsList.setAdapter(adapter);
        channelsList.setOnItemClickListener(this);

        // Without the extra, the default -1 requests all channels, which always goes to the
        // server.
        ContentRepository.getInstance().getChannels(getIntent().getIntExtra("PARENT_CATEGORY", -1), new ContentRepository.ChannelsCallback() {
            @Override
            public void onSuccess(List<Channel> result) {
                channels = result;
                adapter.clear();
                for (Channel channel : result) {
                    adapter.add(channel.name);
                }
            }

            @Override
            public void onError(Exception error) {
                // The empty-string prefix turns a null message into the text null instead of
                // failing.
                Toast.makeText(ChannelsActivity.this, "" + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes channels directly. Clicks can only arrive after onSuccess has
        // filled both lists, because the adapter is empty before that.
        Intent intent = new Intent(this, VlcVideoActivity.class);
        intent.putExtra("VIDEO_TITLE", channels.get(position).name);
        intent.putExtra("MOVIE_URL", channels.get(position).streamUrl);
        startActivity(intent);
    }
}
