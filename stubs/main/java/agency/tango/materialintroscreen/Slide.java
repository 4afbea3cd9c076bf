// Stand-in for the slide type of the material-intro-screen library, which no registry here
// serves: only what the intro activity below and the project's slides use.
package agency.tango.materialintroscreen;

import android.app.Activity;
import android.view.View;

public abstract class Slide {
    /** The slide's view, made each time the slide is shown. */
    public abstract View createView(Activity activity);

    /** Whether the user may go on to the next slide. */
    public abstract boolean canMoveFurther(Activity activity);
}
