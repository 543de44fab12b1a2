package ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common base of the app's AppCompat screens (action bar through getSupportActionBar()).
 */
public class BaseActivity extends AppCompatActivity {
}
