/*
 * Runs a whole form's checks: validate takes a map from field id to validation name, finds the
 * matching private builder by reflection, lets it assemble a Validator and runs it. A failure
 * clears the form-wide success flag and adds the field's non-empty message keys, in the map's
 * key-set order. notifyErrorMessage then shows the first key in the form's error container. The
 * static activity set by initialize is passed to every Validator, so initialize must run first.
 */
package com.elrador.util;

import android.util.Log;

import com.elrador.BaseActivity;
import com.elrador.sys.messaging.broker.UiBroker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FieldValidator {
    private static BaseActivity activity;
    private static String       LOG_TAG     = "";
    private List<String>        errors      = new ArrayList<>();
    private String              errorContainer;
    private boolean             validationSuccessful = true;

    public static void initialize( BaseActivity activity ) {
        FieldValidator.activity = activity;
        LOG_TAG = "TV5APP";
    }

    public static Validator validateField( String field ) {
        Log.i(LOG_TAG, "Adding validation to: " + field);
        Log.i(LOG_TAG, "-------------------------------------");
        return new Validator(activity, field);
    }

    public static FieldValidator validate( Map<String, String> formValidations, String errorContainer ) {
        FieldValidator instance = new FieldValidator();
        Set<String> fields = formValidations.keySet();
        instance.errors = new ArrayList<>();
        instance.errorContainer = errorContainer;

        // The container is hidden up front, so a message from an earlier run stays gone unless
        // notifyErrorMessage shows a new one.
        UiBroker.toggleView(false, errorContainer);

        for( String field : fields) {
            // The underscore prefix reaches the builders below, e.g. "validateEmailField" becomes
            // "_validateEmailField".
            String fieldValidation = "_" + formValidations.get(field);

            try {
                // getDeclaredMethod also finds private methods; a name with no such method throws,
                // is logged by the catch below, and leaves the field counted as passed.
                Method validationMethod = instance.getClass().getDeclaredMethod(fieldValidation, String.class);
                Validator validator = (Validator) validationMethod.invoke(instance, field);
                boolean validationResult = validator.check();

                Log.i(LOG_TAG, "-- Validation for field " + field + ": (" +
                        ((!validationResult) ? "failed" : "passed") + ")");

                if( !validationResult ) {
                    instance.validationSuccessful = false;
                    List<String> fieldErrors = validator.getErrors();

                    Log.i(LOG_TAG, "---- Field errors found:");

                    for( String error : fieldErrors ) {
                        // Rules with an empty message key, such as isNotEmpty, still fail the form
                        // but add no message, so hasErrors can be true while notifyErrorMessage
                        // shows nothing.
                        if( !error.isEmpty() ) {
                            Log.i(LOG_TAG, "------ Error: " + error);
                            instance.errors.add( error );
                        }
                    }
                }
            } catch( Exception e ) {
                Log.e(LOG_TAG, "Error found on: " + fieldValidation, e);
            }
        }

        return instance;
    }

    public void notifyErrorMessage() {
        if( !getErrors().isEmpty() ) {
            String messageKey = getErrors().get(0);
            UiBroker.notifyError( this.errorContainer, messageKey );
        }
    }

    public boolean hasErrors() {
        return !validationSuccessful;
    }

    public List<String> getErrors() {
        return this.errors;
    }

    /**
     * Field Validations
     * @param field:String The value as it comes in the formValidations
     * @return An object of Validator
     */

    private Validator _validateEmailField( String field ) {
        return validateField(field)
            .thatField("isNotEmpty", "")
            .thatField("isInEmailFormat", "error_invalid_email_address");
    }

    private Validator _validateFieldNotEmpty( String field ) {
        return validateField(field)
            .thatField("isNotEmpty", "");
    }

    private Validator _validateFieldWithLettersOnly( String field ) {
        return validateField(field)
                .thatField("isNotEmpty", "")
                .thatField("hasLettersOnly", "error_letters_only");
    }
}
