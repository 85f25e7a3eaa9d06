/*
 * Helpers for the JavaScript bridge: formatJsCall wraps a JSON payload in a JS function call
 * through escapeJsString, parseQuery turns a URL query string into a key-value map and rejects
 * malformed pairs with JSBridgeException, and isTextFormat checks a format name against the set of
 * text formats.
 */
package com.quanovo.btchub.common.json;

import com.quanovo.btchub.jsbridge.ErrorManager;
import com.quanovo.btchub.jsbridge.JSBridgeException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class BridgeUtils {

    private static final Set<String> TEXT_FORMATS = new HashSet<>( Arrays.asList(
            "json",
            "xml",
            "txt"
    ) );

    /**
     * Example: function "cb" with payload {"a":"x'y"} gives cb('{\"a\":\"x\'y\"}'), and a null
     * payload gives cb('null').
     */
    public static String formatJsCall( String function, String json ) {
        return String.format( "%s('%s')", function, escapeJsString( json ) );
    }

    /**
     * Escapes the characters that would end or break a single-quoted JS literal. It also escapes
     * angle brackets, so the payload cannot form a closing script tag, and U+2028/U+2029, which
     * older JS engines treat as line terminators.
     */
    private static String escapeJsString( String value ) {
        if( value == null ) {
            return null;
        }
        StringBuilder sb = new StringBuilder( value.length() + 16 );
        for( int i = 0; i < value.length(); i++ ) {
            char c = value.charAt( i );
            switch( c ) {
                case '\\': sb.append( "\\\\" ); break;
                case '\'': sb.append( "\\'" ); break;
                case '"': sb.append( "\\\"" ); break;
                case '\n': sb.append( "\\n" ); break;
                case '\r': sb.append( "\\r" ); break;
                case '<': sb.append( "\\u003C" ); break;
                case '>': sb.append( "\\u003E" ); break;
                case '\u2028': sb.append( "\\u2028" ); break;
                case '\u2029': sb.append( "\\u2029" ); break;
                default: sb.append( c );
            }
        }
        return sb.toString();
    }

    /**
     * Only values are URL-decoded (a plus becomes a space), keys stay raw, and a repeated key
     * keeps its last value. Example: "a=1&b=&c" maps a to "1" and b to "", then throws on "c";
     * "a=x=y" also throws.
     */
    public static Map<String, String> parseQuery( String query ) throws JSBridgeException {
        Map<String, String> map = new HashMap<String, String>();

        if( query.length() == 0 ) {
            return map;
        }

        String[] params = query.split( "&" );
        for( int i = 0; i < params.length; i++ ) {
            String params2[] = params[i].split( "=" );
            // if the last character was a "=" char. Ex: foo=bar&bar=zoo&apiname=
            if( params2.length == 1 && params[i].endsWith( "=" ) ) {
                map.put( params2[0], "" );
                continue;
            }

            if( params2.length != 2 ) {
                throw new JSBridgeException( ErrorManager.ErrorType.BTCJSAPIRequestErrorInvalidRequest, "Invalid param " + params[i] );
            }
            try {
                map.put( params2[0], URLDecoder.decode( params2[1], "UTF-8" ) );
            } catch( UnsupportedEncodingException uee ) {
                // Java always supports UTF-8, so this branch is not reached in practice; if it
                // were, the pair would be skipped.
                ErrorManager.logError( "UTF-8 not supported", uee );
            } catch( IllegalArgumentException iae ) {
                // A malformed percent escape such as "%zz" makes the decoder throw.
                throw new JSBridgeException( ErrorManager.ErrorType.BTCJSAPIRequestErrorInvalidRequest, "Invalid param " + params[i] );
            }
        }
        return map;
    }

    public static boolean isTextFormat( String format ) {
        // Case-insensitive, so "JSON" matches and "pdf" does not.
        return TEXT_FORMATS.contains( format.toLowerCase( Locale.getDefault() ) );
    }

}
