package base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the screens that carry their own tool bar as the support action bar.
 */
public class ActionBarHost extends AppCompatActivity {
}
