package com.cysafen.pettutorblu;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysafen.pettutorblu.generation.two.BeanDataModel;
import com.parse.Parse;
import com.punchthrough.bean.sdk.BeanManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Shared setup of the Robolectric tests. Robolectric keeps one class loader for many tests, so the
 * app's singletons and Parse are reset before each test.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static void resetApp() throws Exception {
        setStatic(BeanDataModel.class, "mInstance", null);
        BeanDataModel.shouldKeepSearching = true;
        BeanDataModel.shouldReconnectDuringTraining = false;
        setStatic(BeanManager.class, "instance", null);
        // Parse's offline command queue can't be destroyed under Robolectric; it is dropped instead.
        setStatic(Parse.class, "eventuallyQueue", null);
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }

    /** The row an expandable list shows for a child, after its pending layout. */
    public static View row(ExpandableListView list, int group, int child) {
        FakeDevices.idleFor(100);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The drawable resource an image view shows. */
    public static int image(View view, int id) {
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** A field the app keeps private, read as the test's evidence; target is null for a static. */
    public static Object field(Class<?> type, Object target, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
