/*
 * Reads an input stream line by line into a list with exactly one String array per line, splitting
 * on commas and trimming each field. The stream is closed in every case, including after a read
 * error.
 */
package app.database;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

class CsvReader {
    private final InputStream is;

    CsvReader(InputStream is){
        this.is = is;
    }

    /**
     * A method to read CSV file from a given InputStream
     * @return the list of String[] arrays : one element for every line row in the CSV file.
     */
    ArrayList<String[]> readRows() {
        ArrayList<String[]> runningList = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        try {
            String aLine;
            while ((aLine = reader.readLine()) != null) {
                // trim() only strips characters up to U+0020, so non-breaking spaces become plain
                // spaces first and are then removed at the line ends.
                aLine = aLine.replace('\u00A0', ' ');
                aLine = aLine.trim();
                // Blank lines and lines starting with a single quote still add a one-element array
                // holding an empty string, so list index N always matches input line N+1.
                if(!aLine.isEmpty() && aLine.charAt(0) != '\'') {
                    // Java's split drops trailing empty fields, so "a,b,," yields two elements.
                    String[] dataElements = aLine.split(",");
                    for (int i = 0; i < dataElements.length; i++)
                        dataElements[i] = dataElements[i].trim();
                    runningList.add(dataElements);
                }else{
                    runningList.add(new String[]{""});
                }
            }
        } catch(IOException e) {
            // The checked exception becomes unchecked, and the finally block still closes the
            // stream.
            throw new RuntimeException("Error in reading CSV file: "+e);
        } finally {
            try {
                is.close();
            } catch(Exception e) {
                Log.wtf( "CSVFile Read()", "Error while closing input stream: "+e );
            }
        }
        return runningList;
    }
}
