// Stand-in for the intro activity of the material-intro-screen library, which no registry here
// serves. Written from its callers: slides queued with addSlide are shown one at a time once
// onCreate has returned, with a button that moves on only when the current slide allows it;
// onFinish follows the last slide, or comes at once when none was added.
package agency.tango.materialintroscreen;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class MaterialIntroActivity extends Activity {
    private final List<Slide> slides = new ArrayList<>();
    private int position;
    private FrameLayout frame;

    public void addSlide(Slide slide) {
        slides.add(slide);
    }

    public abstract void onFinish();

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (slides.isEmpty()) {
            onFinish();
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        frame = new FrameLayout(this);
        layout.addView(frame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button next = new Button(this);
        next.setId(android.R.id.button1);
        next.setText("Next");
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!slides.get(position).canMoveFurther(MaterialIntroActivity.this)) {
                    return;
                }
                if (++position == slides.size()) {
                    onFinish();
                } else {
                    show();
                }
            }
        });
        layout.addView(next);
        setContentView(layout);
        show();
    }

    private void show() {
        frame.removeAllViews();
        frame.addView(slides.get(position).createView(this));
    }
}
