/*
 * Robolectric tests of the Add widget screen, reached from the drawer through Settings. When the
 * launcher supports pinning, the two size buttons pin StandardWidget or BigWidget through
 * AppWidgetManager. Without pinning, a size button swaps the size choice (layoutAddWidget1) for a
 * four-page guide (layoutAddWidget2) with Next and Got it controls. ToolScreens starts
 * MainActivity on a scanned folder and performs clicks, and step reads the page the ViewPager
 * currently shows.
 */
package com.bs.musicplayer.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bs.musicplayer.support.TestPhone;
import com.bs.musicplayer.ui.activity.MainActivity;
import com.bs.musicplayer.widgets.BigWidget;
import com.bs.musicplayer.widgets.StandardWidget;
import com.musica.studio.music.player.mp3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddWidgetTest {

    /** Where the launcher pins widgets, the small button pins StandardWidget and the big one BigWidget. */
    @Test
    public void buttonsPinTheWidgets() throws Exception {
        MainActivity main = ToolScreens.start(TestPhone.musicDir());
        AppWidgetManager widgets = AppWidgetManager.getInstance(main);
        // Pinning support is turned on only here; the guide test depends on it being off when not
        // set.
        shadowOf(widgets).setRequestPinAppWidgetSupported(true);
        View screen = openAddWidget(main);

        ToolScreens.click(screen, R.id.imgWidgetSmall);
        // The shadow records each pinned widget, so one click gives exactly one StandardWidget id
        // and still none for BigWidget.
        assertEquals(1, widgets.getAppWidgetIds(new ComponentName(main, StandardWidget.class)).length);
        assertEquals(0, widgets.getAppWidgetIds(new ComponentName(main, BigWidget.class)).length);
        ToolScreens.click(screen, R.id.imgWidgetBig);
        assertEquals(1, widgets.getAppWidgetIds(new ComponentName(main, BigWidget.class)).length);
        // On the pinning path the guide never opens.
        assertEquals(View.GONE, screen.findViewById(R.id.layoutAddWidget2).getVisibility());
    }

    /**
     * Without pinning the four-step guide opens with its dots; Next moves a page on until the
     * last, where Got it shows instead and goes back to the size choice.
     */
    @Test
    public void guidePagerWithoutPinning() throws Exception {
        MainActivity main = ToolScreens.start(TestPhone.musicDir());
        View screen = openAddWidget(main);

        ToolScreens.click(screen, R.id.imgWidgetBig);
        assertEquals(View.GONE, screen.findViewById(R.id.layoutAddWidget1).getVisibility());
        // isShown also requires every ancestor to be visible, so this proves the guide's container
        // is up.
        assertTrue(screen.findViewById(R.id.circle_page_indicator_widget).isShown());
        ViewPager pager = screen.findViewById(R.id.viewpagerWidget);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(main.getString(R.string.step1), step(pager));
        // Three Next clicks move the pager from page 0 to 3, with Next visible before each one.
        for (int page = 1; page <= 3; page++) {
            assertEquals(View.VISIBLE, screen.findViewById(R.id.tvNextWidget).getVisibility());
            ToolScreens.click(screen, R.id.tvNextWidget);
            assertEquals(page, pager.getCurrentItem());
        }
        assertEquals(main.getString(R.string.step4), step(pager));
        assertEquals(View.GONE, screen.findViewById(R.id.tvNextWidget).getVisibility());

        ToolScreens.click(screen, R.id.tvGotItWidget);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutAddWidget1).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layoutAddWidget2).getVisibility());
        // Got it resets the guide to its first page as well as hiding it.
        assertEquals(0, pager.getCurrentItem());
    }

    /** Drawer -> Settings -> Add widget. */
    private static View openAddWidget(MainActivity main) {
        ToolScreens.click(SettingsTest.openSettings(main), R.id.layoutAddWidgetSetting);
        // After the click, the top fragment is the Add widget screen, and its root view is what
        // later clicks search.
        return ToolScreens.top(main).getView();
    }

    /** The step text of the guide's current page (laid out at its index times the page width). */
    private static String step(ViewPager pager) {
        // ViewPager keeps neighbouring pages as children, so child order does not give the current
        // page; pages sit side by side at position times width. For example, item 2 at width 480
        // is the child whose left is 960.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                return ((TextView) page.findViewById(R.id.tvStep)).getText().toString();
            }
        }
        throw new AssertionError("no page " + pager.getCurrentItem());
    }
}
