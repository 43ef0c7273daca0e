/*
 * Stands in for Android's PDF engine behind android.graphics.pdf.PdfDocument (Skia's PDF back end),
 * which exists only on a device: each finished page keeps what the app drew on its canvas (the
 * rectangles and the text, as Robolectric's canvas records them), and writeTo writes a PDF 1.4
 * file of those pages at their PageInfo sizes, the text as UTF-16 codes in a Type0 font with a
 * ToUnicode map. Put in place with @Config(shadows = PdfDocumentStandIn.class).
 */
package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(PdfDocument.class)
public final class PdfDocumentStandIn {
    static final AtomicLong handles = new AtomicLong();
    @RealObject PdfDocument document;
    final List<String> contents = new ArrayList<>();
    final List<int[]> sizes = new ArrayList<>();

    @Implementation
    protected long nativeCreateDocument() {
        return handles.incrementAndGet();
    }

    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
        return handles.incrementAndGet();
    }

    // Keeps the page's drawing as a PDF content stream (y turned upward), then finishes it.
    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        ShadowCanvas drawn = Shadow.extract(page.getCanvas());
        int height = page.getInfo().getPageHeight();
        StringBuilder content = new StringBuilder("0.4 w\n");
        for (int i = 0; i < drawn.getRectPaintHistoryCount(); i++) {
            ShadowCanvas.RectPaintHistoryEvent r = drawn.getDrawnRect(i);
            content.append(String.format(Locale.US, "%.2f %.2f %.2f %.2f re S\n", r.left, height - r.bottom, r.right - r.left, r.bottom - r.top));
        }
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent t = drawn.getDrawnTextEvent(i);
            float size = t.paint.getTextSize();
            float width = t.text.length() * size * 0.5f;
            float x = t.paint.getTextAlign() == Paint.Align.RIGHT ? t.x - width : t.paint.getTextAlign() == Paint.Align.CENTER ? t.x - width / 2 : t.x;
            StringBuilder hex = new StringBuilder();
            for (char c : t.text.toCharArray()) hex.append(String.format("%04X", (int) c));
            content.append(String.format(Locale.US, "BT /F1 %.1f Tf %.2f %.2f Td <%s> Tj ET\n", size, x, height - t.y, hex));
        }
        contents.add(content.toString());
        sizes.add(new int[]{page.getInfo().getPageWidth(), height});
        reflector(Finisher.class, document).finishPage(page);
    }

    @ForType(PdfDocument.class)
    interface Finisher {
        @Direct
        void finishPage(PdfDocument.Page page);
    }

    @Implementation
    protected void nativeWriteTo(long handle, OutputStream out, byte[] chunk) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        int pages = contents.size();
        write(pdf, "%PDF-1.4\n");
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < pages; p++) kids.append(6 + 2 * p).append(" 0 R ");
        StringBuilder map = new StringBuilder("/CIDInit /ProcSet findresource begin 12 dict begin begincmap /CMapName /UCS2 def 1 begincodespacerange <0000> <FFFF> endcodespacerange\n256 beginbfrange\n");
        for (int hi = 0; hi < 256; hi++) map.append(String.format("<%02X00> <%02XFF> <%02X00>\n", hi, hi, hi));
        map.append("endbfrange endcmap CMapName currentdict /CMap defineresource pop end end\n");
        String[] fixed = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Count " + pages + " /Kids [" + kids + "] >>",
                "<< /Type /Font /Subtype /Type0 /BaseFont /ArialUnicodeMS /Encoding /Identity-H /DescendantFonts [4 0 R] /ToUnicode 5 0 R >>",
                "<< /Type /Font /Subtype /CIDFontType2 /BaseFont /ArialUnicodeMS /CIDSystemInfo << /Registry (Adobe) /Ordering (Identity) /Supplement 0 >> /DW 500 >>",
                stream(map.toString())};
        for (String object : fixed) object(pdf, offsets, object);
        for (int p = 0; p < pages; p++) {
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + sizes.get(p)[0] + " " + sizes.get(p)[1] + "] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (7 + 2 * p) + " 0 R >>");
            object(pdf, offsets, stream(contents.get(p)));
        }
        int xref = pdf.size();
        write(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) write(pdf, String.format("%010d 00000 n \n", offset));
        write(pdf, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        out.write(pdf.toByteArray());
    }

    static String stream(String data) {
        return "<< /Length " + data.getBytes(StandardCharsets.US_ASCII).length + " >>\nstream\n" + data + "endstream";
    }

    static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String body) {
        offsets.add(pdf.size());
        write(pdf, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    static void write(ByteArrayOutputStream pdf, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        pdf.write(bytes, 0, bytes.length);
    }
}
