/*
 * Checks the project's own views and its Glide setup under native graphics: each scrim-insets
 * layout must paint its scrim only in the inset bands, ScrollingTextView must keep focus,
 * DetachingRecyclerView must drop its adapter when detached, and Glide must take its decode format
 * from the app's module. Private members are reached by reflection. Each test gets a fresh
 * activity from the field initialiser.
 */
package com.mivorio.dev137436.app215996;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** The project's own views and the Glide module. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
	/**
	 * JUnit creates a new test instance for each test method, so every test gets its own activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** Lays out the view at 100x100 with insets 10/20/30/40 and draws it on white. */
	private Bitmap drawWithInsets(View view) throws Exception {
		// getDeclaredMethod looks only at the concrete class, so each layout must declare
		// fitSystemWindows itself or this throws NoSuchMethodException.
		Method fit = view.getClass().getDeclaredMethod("fitSystemWindows", Rect.class);
		fit.setAccessible(true);
		// The layout must report the insets as consumed.
		assertTrue((Boolean) fit.invoke(view, new Rect(10, 20, 30, 40)));
		view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 100, 100);
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		// The white background lets any pixel the view leaves unpainted read as white.
		bitmap.eraseColor(Color.WHITE);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void scrimLayoutsDrawTheirScrimInTheInsetsOnly() throws Exception {
		// Attributes from a framework layout only satisfy the two-argument constructors.
		AttributeSet attrs = Xml.asAttributeSet(activity.getResources().getLayout(android.R.layout.simple_list_item_1));
		View[] layouts = {new ScrimInsetsFrameLayout(activity, attrs), new ScrimInsetsLinearLayout(activity, attrs),
				new ScrimInsetsRelativeLayout(activity, attrs)};
		for (View layout : layouts) {
			// Like fitSystemWindows, scrimDrawable must be declared by each layout class itself.
			Field scrim = layout.getClass().getDeclaredField("scrimDrawable");
			scrim.setAccessible(true);
			scrim.set(layout, new ColorDrawable(Color.RED));
			Bitmap bitmap = drawWithInsets(layout);
			String name = layout.getClass().getSimpleName();
			// With insets left 10, top 20, right 30 and bottom 40, the bands are y < 20, y ≥ 60, x
			// < 10 and x ≥ 70; each probe lies inside one band, and the centre (50, 50) lies
			// outside them all.
			assertEquals(name, Color.RED, bitmap.getPixel(50, 5));   // top
			assertEquals(name, Color.RED, bitmap.getPixel(50, 95));  // bottom
			assertEquals(name, Color.RED, bitmap.getPixel(5, 50));   // left
			assertEquals(name, Color.RED, bitmap.getPixel(95, 50));  // right
			assertEquals(name, Color.WHITE, bitmap.getPixel(50, 50));
		}
	}

	@Test
	public void scrollingTextViewKeepsFocusSoItsMarqueeRuns() {
		ScrollingTextView text = new ScrollingTextView(activity);
		text.setFocusable(true);
		activity.setContentView(text);
		// Neither clearing focus nor losing window focus may take focus from the view, since its
		// marquee runs only while focused.
		text.clearFocus();
		text.onWindowFocusChanged(false);
		assertTrue(text.isFocused());
	}

	@Test
	public void recyclerViewLetsGoOfItsAdapterOnDetach() {
		DetachingRecyclerView list = new DetachingRecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
				return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
			}
			@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}
			@Override public int getItemCount() { return 3; }
		});
		FrameLayout root = new FrameLayout(activity);
		// Adding the list to a view in the activity's content attaches it to a window, so the
		// removal below is a real detach.
		activity.setContentView(root);
		root.addView(list);
		assertNotNull(list.getAdapter());
		root.removeView(list);
		assertNull(list.getAdapter());
	}

	@Test
	public void glideFindsTheModuleInTheManifestAndTakesItsDecodeFormat() throws Exception {
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// decodeFormat is private in Glide, so it is read by reflection after Glide.get has
		// applied the module.
		Field format = Glide.class.getDeclaredField("decodeFormat");
		format.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
	}
}
