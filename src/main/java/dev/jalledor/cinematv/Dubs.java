/*
 * Fixed table of video entries, one row of four strings each.
 */
package dev.jalledor.cinematv;

final class Dubs {
    /**
     * Column order is the only schema: a name, a caption line, a length label, then a short
     * identifier, and every row must keep that order.
     */
    static final String[][] episodes = {
            {"Shinchan", "uploader_one", "7:38", "v2jbula"},
            {"Doraemon", "Season 1  ·  Ep 1", "22:30", "v6oufus"},
            {"Doraemon", "Undersea Devil", "Movie  ·  1:41:51", "v7e5c6e"},
            {"Shinchan", "uploader_two", "8:10", "v398yjs"},
            {"Doraemon", "Season 1  ·  Ep 12", "23:23", "v6paq61"},
            {"Shinchan", "uploader_three", "7:36", "v58sx9p"},
            {"Doraemon", "Season 1  ·  Ep 21", "22:42", "v6pcjzf"},
            {"Doraemon", "uploader_four", "21:03", "v329v7m"},
            {"Doraemon", "Shifting Machine", "12:39", "v3p5gap"},
            {"Doraemon", "Ep 2  ·  uploader_five", "23:26", "v3dwo5x"},
            {"Doraemon", "uploader_six", "11:06", "v25t60z"},
            {"Doraemon", "uploader_seven", "10:08", "v1p6qgx"}
    };
}
