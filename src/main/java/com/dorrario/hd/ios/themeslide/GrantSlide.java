package com.dorrario.hd.ios.themeslide;

import agency.tango.materialintroscreen.Slide;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

/** A slide with a line of text and a button that asks for one grant; the user goes on once it is given. */
abstract class GrantSlide extends Slide {
    private final int text;

    GrantSlide(int text) {
        this.text = text;
    }

    abstract boolean granted(Context context);

    abstract void ask(Activity activity);

    @Override
    public View createView(final Activity activity) {
        View view = activity.getLayoutInflater().inflate(R.layout.slide_grant, null);
        ((TextView) view.findViewById(R.id.slide_text)).setText(text);
        view.findViewById(R.id.slide_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ask(activity);
            }
        });
        return view;
    }

    @Override
    public boolean canMoveFurther(Activity activity) {
        return granted(activity);
    }
}
