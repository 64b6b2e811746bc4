package com.mivorio.dev842139.app975206;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.Collection;

/**
 * The audio screens as the launcher opens them, each in turn, with the host serving their
 * services and the media player knowing the tracks (two seconds each).
 */
public abstract class AudioScreenBase {
    static final String P = "com.mivorio.dev842139.app975206.";

    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {Audio534383.class},
                {Audio534384.class},
                {Audio534385.class},
                {Audio534388.class},
                {Audio534396.class},
        });
    }

    final Class<? extends Activity> screenClass;
    Host host;
    ActivityController<? extends Activity> controller;
    Activity screen;

    AudioScreenBase(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void openScreen() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(2000, 0));
        host = new Host();
        open(null);
    }

    @After
    public void closeApp() {
        controller.pause().stop().destroy();
        host.close();
    }

    /** Opens the screen from its launcher entry; extras are added to the launcher's intent. */
    void open(Intent extras) throws Exception {
        Launcher launcher = Robolectric.setupActivity(Launcher.class);
        int entry = Arrays.asList(Launcher.SCREENS).indexOf(screenClass);
        launcher.getListView().performItemClick(null, entry, entry);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        if (extras != null) {
            intent.putExtras(extras);
        }
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        screen = controller.get();
        host.settle();
    }

    /**
     * Closes the screen and opens it again on a list of the given tracks (files, titles, types),
     * held as an earlier session leaves it: saved by the screen's playlist manager and held by the
     * audio service. Asset tracks are those of the first screen's folder.
     */
    void reopenWith(String[] files, String[] titles, String[] types) throws Exception {
        controller.pause().stop().destroy();
        host.settle();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screenClass.getName(), "seeded");
        builder.folder = "Audio534383/playlist_0";
        Playlist playlist = builder.addTracks(files, titles, titles, types).build();
        new Playlist.PlaylistFile(playlist).write(screen, screenClass.getSimpleName() + "_playlist.json");
        service().setPlaylist(playlist);
        open(null);
    }

    /** Closes the screen as the system does and opens it again. */
    void restart() throws Exception {
        controller.pause().stop().destroy();
        open(null);
    }

    AudioService service() {
        return host.service(AudioService.class);
    }

    RecyclerView list() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.settle();
    }

    void tapRow(int position) throws Exception {
        row(position).performClick();
        host.settle();
    }

    void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    /** The row's context menu, as a long press builds it. */
    ContextMenu rowMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    /** Chooses the row's context menu entry of the given group, and lets the app work. */
    void choose(int position, int group) throws Exception {
        select(position, group);
        host.settle();
    }

    /** Chooses the row's context menu entry of the given group. */
    void select(int position, int group) {
        ContextMenu menu = rowMenu(position);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        screen.onContextItemSelected(chosen);
    }
}
