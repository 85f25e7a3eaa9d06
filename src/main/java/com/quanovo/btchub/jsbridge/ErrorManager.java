/*
 * Defines the bridge's numbered error types and helpers that report a failure to Crashlytics and
 * then turn it into a JSBridgeException. Each error type carries a numeric code and resolves a
 * localized message through the app context. JSBridgeException combines the code and message, and
 * ResponseBuilder later serialises them for the page. throwFault and reportAndThrow always end by
 * throwing an application fault, while logError only reports.
 */
package com.quanovo.btchub.jsbridge;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.crashlytics.android.Crashlytics;

public class ErrorManager {
    /**
     * Codes are grouped in hundreds: 98 and 100 to 103 first, then the 2xx, 3xx, 4xx, 5xx and 6xx
     * groups. The number, not the constant name, is what reaches the page through
     * JSBridgeException.getCode.
     */
    public enum ErrorType {
        BTCJSAPIRequestErrorApplicationFaultError(98), BTCJSAPIRequestErrorMissingParameter(100), BTCJSAPIRequestErrorInvalidRequest(101), BTCJSAPIRequestErrorInvalidParameter(102),BTCJSAPIRequestErrorEmptyParameter(103),
        BTCJSAPIRequestErrorUnsupportedEntity(200), BTCJSAPIRequestErrorUnsupportedEntityRelationship(201), BTCJSAPIRequestErrorUnsupportedSortByAttribute(202),
        BTCJSAPIRequestErrorObjectNotFound(300),
        BTCJSAPIRequestErrorUnsupportedFileExtension(400), BTCJSAPIRequestErrorFileNotDownloaded(401),
        BTCJSAPIRequestErrorUnsupportedValue(500),
        BTCJSAPIRequestErrorFormAlreadyCreated(600), BTCJSAPIRequestErrorFormDraftNotFound(601), BTCJSAPIRequestErrorFormFailedToAttachMedias(602), BTCJSAPIRequestErrorFormFailedToSubmit(603);
        private final int errorCode;

        ErrorType(int code) {
            this.errorCode = code;
        }

        /**
         * Maps each type to a string resource. Types without a case of their own, such as 401 and
         * 600 to 603, fall to the default and share the application fault text, so a new type
         * needs a case here to get its own message.
         */
        public String getLocalizedMessage() {
            int id;
            switch (this) {
                case BTCJSAPIRequestErrorMissingParameter:             id = R.string.missing_parameter;                    break;
                case BTCJSAPIRequestErrorInvalidRequest:               id = R.string.invalid_request;                      break;
                case BTCJSAPIRequestErrorInvalidParameter:             id = R.string.invalid_parameter;                    break;
                case BTCJSAPIRequestErrorEmptyParameter:               id = R.string.empty_parameter;                      break;
                case BTCJSAPIRequestErrorUnsupportedEntity:            id = R.string.unsupported_entity;                   break;
                case BTCJSAPIRequestErrorUnsupportedEntityRelationship:id = R.string.unsupported_entity_relationship;      break;
                case BTCJSAPIRequestErrorUnsupportedSortByAttribute:   id = R.string.unsupported_sort_by_attribute;        break;
                case BTCJSAPIRequestErrorObjectNotFound:               id = R.string.object_not_found;                     break;
                case BTCJSAPIRequestErrorUnsupportedFileExtension:     id = R.string.unsupported_file_extention;           break;
                case BTCJSAPIRequestErrorUnsupportedValue:             id = R.string.unsupported_value;                    break;
                case BTCJSAPIRequestErrorApplicationFaultError:        id = R.string.application_fault_error;              break;
                default:                                               id = R.string.application_fault_error;
            }

            return App.getContext().getString(id);
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /**
     * Shortcut for reportAndThrow with no cause; it never returns normally.
     */
    public static void throwFault(String message) throws JSBridgeException {
        reportAndThrow(message, null);
    }

    public static void reportAndThrow(String message, Throwable wrappedThrowable) throws JSBridgeException {
        // Records a non-fatal report first, because the throw on the next line ends the method.
        // The page receives only the generic code 98 with the message, never the wrapped cause.
        Crashlytics.logException(new Throwable(message, wrappedThrowable));
        throw new JSBridgeException(ErrorType.BTCJSAPIRequestErrorApplicationFaultError, message);
    }

    /**
     * Logs without throwing, for errors the caller recovers from.
     */
    public static void logError(String message, Throwable throwable) {
        Crashlytics.logException(new Throwable(message, throwable));
    }
}
