package com.elrador;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class AbstractBaseActivity extends Activity implements BaseActivity {

    /**
     * Variable that keeps track of the current view of a page.
     * An activity that shares the AbstractBaseActivity class may have partials
     */
    protected String CURRENT_VIEW = "";

    @Override
    public String getCurrentView(){
        return CURRENT_VIEW;
    }

    @Override
    public void setCurrentView( String view ){
        CURRENT_VIEW = view;
    }

    /**
     * Get the id of a particular resource by name
     * Named "raw" objects are NOT a part of the "R" package, to access the it we use getIdentifier
     */
    @Override
    public int getResourceByName(String id, String type){
        // getIdentifier returns 0 when no resource of that name and type exists in this package.
        // Callers pass 0 on to lookups that do not check it.
        return this.getResources().getIdentifier(id, type, getPackageName());
    }

    /**
     * Applying animation to the view. Returns the animation object .
     * Its okay to do this to a view that is not visible
     */

    @Override
    public Animation applyAnimationToView(String animation_id, View validView) {

        int animationId = getResourceByName(animation_id, "anim");
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), animationId);
        validView.startAnimation( animation );
        return animation;
    }

    /**
     * Get a drawable resource using a string.
     */
    @Override
    public Drawable getDrawableById(String nameId) {
        int id = getResourceByName(nameId, "drawable");
        return this.getResources().getDrawable(id);
    }

    @Override
    public View getViewById(String id){
        // An unknown id resolves to 0, and findViewById then returns null. Callers must check for
        // null.
        return findViewById(getResourceByName(id, "id"));
    }


    @Override
    public void toggleViewVisibility( boolean isVisible, String view_id){
        _toggleViewVisibility( isVisible, view_id );
    }

    @Override
    public void toggleGroupOfViewsVisibility( boolean isVisible, String[] view_ids ){
        _toggleViewsVisibility( isVisible, view_ids );
    }

    @Override
    public void showView( String view_id ) {
        _toggleViewVisibility( true, view_id );
    }

    @Override
    public void hideView( String view_id ) {
        _toggleViewVisibility( false, view_id );
    }

    @Override
    public void animateView( boolean isVisible, String view_id){
        // Defaults to animating the "filler" background as well.
        this.animateView( isVisible, view_id, true );
    }

    /**
     * Shows or hides a view (and optionally the "filler" background) with an animation.
     * Both views are made visible first; their final visibility is set at onAnimationEnd().
     * If the view exists but not visible, we can work with it.
     * If the view DOES NOT exist, it will not animate
     */
    @Override
    public void animateView( boolean isVisible, String view_id, boolean has_background){
        View container = getViewById( view_id );
        View filler = getViewById( "filler" );

        if ( container != null) {
            // The view, and "filler" when a background is asked for, are made VISIBLE before
            // animating, because an animation on a GONE view does not show.
            final String[] views = has_background ? new String[]{ view_id, "filler" } : new String[]{ view_id };
            _toggleViewsVisibility( true, views );
            Animation fillerAnimation = null;
            Animation animation;

            if (isVisible) {

                if ( has_background ){
                    fillerAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                    fillerAnimation.setDuration( 350 );
                }

                animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.show_view);
                // Showing: the content starts 100 ms after the 350 ms background fade-in, so it
                // finishes at 450 ms.
                animation.setStartOffset( 100 );
                animation.setDuration( 350 );


            } else{
                if ( has_background ){
                    fillerAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_out);
                    // Hiding: the background fade-out waits 200 ms, so it ends at 550 ms, about
                    // 250 ms after the 300 ms content animation.
                    fillerAnimation.setStartOffset( 200 );
                    fillerAnimation.setDuration( 350 );
                }

                animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hide_view);
                animation.setDuration( 300 );
            }

            animation.setAnimationListener( new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {

                    // Runs only when the container's animation ends, so the views stay visible
                    // while it plays. On hide they become GONE only at the end.
                    _toggleViewsVisibility( isVisible, views );

                }

            });
            // The background animation is started only when it was loaded (has_background) and a
            // "filler" view exists.
            if ( has_background && filler != null ) filler.startAnimation(fillerAnimation);
            container.startAnimation( animation );

        }
    }

    /**
     * Applies a drawable resource to a particular view.
     */
    @Override
    public void applyDrawableToView( Drawable drawable, View view ){

        try {

            // setBackground exists only from API 16. Older versions need the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                // API 16 and above
                view.setBackground( drawable );
            }else{
                // API < 16
                view.setBackgroundDrawable( drawable );
            }

        } catch (NullPointerException e) {
            // A null view shows up here as a NullPointerException. It is logged and no background
            // is changed.
            Log.e("TV5APP", "Updating nothing. View not found");
        }

    }

    @Override
    public String getText(String name){
        int id = getResourceByName(name, "string");
        return this.getResources().getText(id).toString();
    }

    @Override
    public int getColor( String name ){
        int id = getResourceByName(name, "color");
        return this.getResources().getColor(id);
    }



    /**
     * Applies the same visibility to each id in array order. A null array throws.
     */
    private void _toggleViewsVisibility( boolean isVisible, String[] view_ids ){
        for ( int i=0; i < view_ids.length ; i++ ){
            String id = view_ids[i];
            _toggleViewVisibility( isVisible, id );
        }
    }


    private void _toggleViewVisibility( boolean isVisible, String view_id){
        int visibility;
        if ( isVisible ){
            visibility = View.VISIBLE;
        }else{
            // GONE also frees the view's layout space. INVISIBLE would keep it.
            visibility = View.GONE;
        }
        Log.i("TV5APP", "View: [visible=" + isVisible + "] " + view_id);
        View v = getViewById(view_id);

        // Unknown ids are logged and ignored, so callers may pass ids that are absent from the
        // current layout.
        if (v != null) {
            getViewById(view_id).setVisibility(visibility);
        }else{
            Log.i("TV5APP", "Accessing a non-existent view: " + view_id );
        }

    }




}
