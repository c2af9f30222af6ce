// Stand-in for the pen maker's SDK (a Bluetooth smart pen device, not served), written from the
// app's callers: the notes' page sizes, margins and printed symbols, read from the app's own
// assets/nproj files.
package kr.dravevel.sdk.metadata;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kr.dravevel.sdk.metadata.structure.Symbol;

/**
 * One nproj file describes one note, as a JSON object:
 * <pre>
 * { "section": 3, "owner": 27, "note": 161,          the note's ids
 *   "start_page": 1, "page_count": 1,                 its pages (one segment)
 *   "page_width": 88.582596, "page_height": 125.2811, every page's size, without margin
 *   "margin_left": 5.4836755, "margin_top": 5.4836755,  pen coordinates of the paper's left/top edge
 *   "symbols": [ { "id": "161_01", "page": 1, "name": "pen", "param": "pen",
 *                  "x": 10, "y": 10, "width": 10, "height": 10 }, ... ] }
 * </pre>
 * All lengths are in the pen's units (56 dots at 600 dpi, 6.72 pt, about 2.37 mm), measured like the
 * dots the pen sends, i.e. with the margin: the paper spans margin_left .. margin_left + page_width.
 * Other keys (e.g. "layout", a description) are ignored. Lookups take the note id alone, as the
 * callers ask, so note ids differ between files. Every page of a note has the note's size; symbols
 * belong to their page. A note not loaded gives 0 / null / no symbols.
 */
public class MetadataCtrl {
    /** Pen units per PDF point (1/72 inch): 600 dpi / 72 / 56 dots per unit. */
    public static final float PIXEL_TO_DOT_SCALE = 600f / 72f / 56f;

    private static MetadataCtrl instance;

    private final Map<Integer, Note> notes = new ConcurrentHashMap<>();

    private static class Note {
        int section, owner, note, startPage, pageCount;
        float width, height, marginLeft, marginTop;
        final Map<Integer, List<Symbol>> symbols = new HashMap<>();
    }

    public static synchronized MetadataCtrl getInstance() {
        if (instance == null) {
            instance = new MetadataCtrl();
        }
        return instance;
    }

    /** Loads one nproj file from the app's assets (e.g. "nproj/note_3_27_161.json"); a note loaded again is replaced. */
    public void loadFileAsset(Context context, String assetPath) throws IOException, JSONException {
        String text;
        try (InputStream in = context.getAssets().open(assetPath)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONObject o = new JSONObject(text);
        Note note = new Note();
        note.section = o.getInt("section");
        note.owner = o.getInt("owner");
        note.note = o.getInt("note");
        note.startPage = o.getInt("start_page");
        note.pageCount = o.getInt("page_count");
        note.width = number(o, "page_width");
        note.height = number(o, "page_height");
        note.marginLeft = number(o, "margin_left");
        note.marginTop = number(o, "margin_top");
        JSONArray symbols = o.optJSONArray("symbols");
        for (int i = 0; symbols != null && i < symbols.length(); i++) {
            JSONObject s = symbols.getJSONObject(i);
            Symbol symbol = new Symbol(s.getString("id"), s.getString("name"), s.getString("param"),
                    number(s, "x"), number(s, "y"), number(s, "width"), number(s, "height"));
            int page = s.getInt("page");
            if (!note.symbols.containsKey(page)) {
                note.symbols.put(page, new ArrayList<Symbol>());
            }
            note.symbols.get(page).add(symbol);
        }
        notes.put(note.note, note);
    }

    /** Read through the number's text, so that 88.582596 gives exactly the float 88.582596f. */
    private static float number(JSONObject o, String key) throws JSONException {
        return Float.parseFloat(o.getString(key));
    }

    public float getPageWidth(int noteId, int pageId) {
        Note note = notes.get(noteId);
        return note == null ? 0 : note.width;
    }

    public float getPageHeight(int noteId, int pageId) {
        Note note = notes.get(noteId);
        return note == null ? 0 : note.height;
    }

    /** Pen coordinate of the paper's right edge: left margin plus width. */
    public float getPageWidthWithMargin(int noteId, int pageId) {
        Note note = notes.get(noteId);
        return note == null ? 0 : note.marginLeft + note.width;
    }

    /** Pen coordinate of the paper's bottom edge: top margin plus height. */
    public float getPageHeightWithMargin(int noteId, int pageId) {
        Note note = notes.get(noteId);
        return note == null ? 0 : note.marginTop + note.height;
    }

    public float getPageMarginLeft(int noteId, int pageId) {
        Note note = notes.get(noteId);
        return note == null ? 0 : note.marginLeft;
    }

    public float getPageMarginTop(int noteId, int pageId) {
        Note note = notes.get(noteId);
        return note == null ? 0 : note.marginTop;
    }

    /** The note's page ranges, {first page, last page} each; null when the note is not loaded. */
    public int[][] getSegments(int sectionId, int ownerId, int noteId) {
        Note note = notes.get(noteId);
        if (note == null || note.section != sectionId || note.owner != ownerId) {
            return null;
        }
        return new int[][] { { note.startPage, note.startPage + note.pageCount - 1 } };
    }

    /** The symbols of that page whose rectangle (edges included) holds the point; none gives an empty array. */
    public Symbol[] findApplicableSymbols(int noteId, int pageId, float x, float y) {
        List<Symbol> found = new ArrayList<>();
        Note note = notes.get(noteId);
        List<Symbol> symbols = note == null ? null : note.symbols.get(pageId);
        if (symbols != null) {
            for (Symbol s : symbols) {
                if (x >= s.getX() && x <= s.getX() + s.getWidth() && y >= s.getY() && y <= s.getY() + s.getHeight()) {
                    found.add(s);
                }
            }
        }
        return found.toArray(new Symbol[0]);
    }
}
