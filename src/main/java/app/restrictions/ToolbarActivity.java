/*
 * Wires an optional toolbar into activities that set content through either setContentView
 * override. After the layout is set, setupToolbar finds the toolbar, clears its built-in title,
 * makes it the support action bar and, if the subclass asks, turns on the up button, whose click
 * runs onBackPressed. Titles then go to a custom title view inside the toolbar. Fragments replace
 * the view whose id getContentLayoutId returns.
 */
package app.restrictions;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import preferences.ViewIds;

public abstract class ToolbarActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView titleView;

    private void onNavigationClicked(View view) {
        onBackPressed();
    }

    public abstract int getContentLayoutId();

    public void replaceFragment(Fragment fragment, Boolean backstack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // backstack must not be null, since it is unboxed here.
        if (backstack) {
            transaction.addToBackStack(null);
        }
        transaction.replace(getContentLayoutId(), fragment).commit();
    }

    protected abstract boolean usesNavigationUp();

    public void setHomeUpEnabled(boolean value) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(value);
        }
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(view -> onNavigationClicked(view));
        }
    }

    public void setupToolbar() {
        toolbar = (Toolbar)findViewById(ViewIds.toolbar);

        if (toolbar == null)
        {
            return;
        }

        titleView = toolbar.findViewById(ViewIds.title);
        // Empties the toolbar's own title so only the custom title view shows text.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        if (usesNavigationUp())
        {
            setHomeUpEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        setupToolbar();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        setupToolbar();
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Until setupToolbar has found a title view, only the base title is set.
        if (titleView != null) {
            titleView.setText(title);
        }
    }
}
