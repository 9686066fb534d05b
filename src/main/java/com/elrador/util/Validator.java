/*
 * Holds the rules for one view id and runs them against its TextView. thatField maps the name of a
 * public check method to a message key. check resolves each name by reflection, stops at the first
 * failure and records that key, then shows or hides the view named after the field plus
 * "ErrorNotification".
 */
package com.elrador.util;

import android.util.Log;
import android.widget.TextView;

import com.elrador.BaseActivity;
import com.elrador.sys.messaging.broker.UiBroker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Validator {
    private BaseActivity        activity;
    /**
     * A HashMap, so rules run in its iteration order rather than the order thatField added them,
     * and a rule name added twice keeps only the last message key.
     */
    private Map<String, String> rules;
    private List<String>        errors;
    private String              errorMessageContainer   = "";
    private String              fieldToValidate;
    private String              LOG_TAG                 = "";

    public Validator( BaseActivity ac, String field ) {
        activity = ac;
        LOG_TAG = "TV5APP";
        fieldToValidate = field;
        rules = new HashMap<>();
        errors = new ArrayList<>();
    }

    public Validator putErrorMessageTo( String errContainer ) {
        this.errorMessageContainer = errContainer;
        return this;
    }

    public Validator thatField( String validation, String errorMessageKey ) {
        this.rules.put( validation, errorMessageKey );
        Log.i(LOG_TAG, "Adding rule: " + validation);
        return this;
    }

    public boolean check() {
        Set<String> keys = this.rules.keySet();
        boolean testOutcome = true;

        for (String rule : keys) {
            Log.i(LOG_TAG, "Validation rule: " + rule );

            try {
                TextView field = (TextView) activity.getViewById(this.fieldToValidate);
                // getMethod sees only public methods that take a TextView, so new checks must be
                // declared that way; a failed lookup, cast or call is logged and that rule counts
                // as passed.
                Method ruleCheck = getClass().getMethod( rule, TextView.class );
                boolean rulePassed = (boolean) ruleCheck.invoke( this, field );
                if( !rulePassed ) {
                    testOutcome = false;
                    this.errors.add( this.rules.get(rule) );
                    // Only the first failing rule adds its key during one check call.
                    break;
                }
            } catch( Exception e ) {
                Log.e(LOG_TAG, "Error found", e);
            }
        }

        this._toggleErrorNotification( !testOutcome );

        return testOutcome;
    }

    public List<String> getErrors() {
        return errors;
    }

    /**
     * Validation methods
     */

    public boolean isNotEmpty( TextView field ) {
        String fieldValue = field.getText().toString();
        boolean isNotEmpty = ( !fieldValue.isEmpty() );

        Log.i(LOG_TAG, "-- Checking " + fieldToValidate + " is not empty: " + isNotEmpty);
        return isNotEmpty;
    }

    public boolean hasLettersOnly( TextView field ) {
        // The value is trimmed first, so "Ann " passes, while "Jo-Ann" or accented letters fail.
        String fieldValue = field.getText().toString().trim();
        Pattern lettersOnly = Pattern.compile("^[a-zA-Z]+$");
        Matcher patternMatch = lettersOnly.matcher(fieldValue);

        return patternMatch.find();
    }

    public boolean isInEmailFormat( TextView field ) {
        boolean isValid = false;
        String email = field.getText().toString();
        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        Pattern pattern = Pattern.compile( expression, Pattern.CASE_INSENSITIVE );
        Matcher matcher = pattern.matcher(email);

        if (matcher.matches()){
            isValid = true;
        }

        Log.i( LOG_TAG, "-- Checking " + fieldToValidate + " is a valid email format: " + isValid);
        return isValid;
    }

    private void _toggleErrorNotification( boolean show ) {
        // For field "signUpEmailAddress" this toggles the view
        // "signUpEmailAddressErrorNotification".
        String errorNotification = this.fieldToValidate + "ErrorNotification";
        UiBroker.toggleView( show, errorNotification );
    }
}
