/*
 * Stands in for Android's PDF engine behind android.graphics.pdf.PdfDocument (Skia's PDF back end),
 * which exists only on a device. Under Robolectric's native graphics each page's canvas draws into
 * a white bitmap of the page's size, and writeTo writes a PDF 1.4 file holding one page per
 * finished page at its PageInfo size, the page's drawing as a JPEG image filling it. Put in place
 * with @Config(shadows = PdfDocumentStandIn.class) and @GraphicsMode(NATIVE).
 */
package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(PdfDocument.class)
public final class PdfDocumentStandIn {
    static final AtomicLong handles = new AtomicLong();
    // The bitmap that each page canvas (by its native handle) draws into.
    static final Map<Long, Bitmap> pageBitmaps = new ConcurrentHashMap<>();
    @RealObject PdfDocument document;
    final List<Bitmap> pages = new ArrayList<>();

    @Implementation
    protected long nativeCreateDocument() {
        return handles.incrementAndGet();
    }

    // A raster canvas on a new white bitmap of the page's size.
    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) throws Exception {
        // Android's page canvas records only the page's content rectangle, and the output offsets
        // the drawing to that rectangle's top-left corner and clips it there. This stub ignores
        // the document handle and left, top, right and bottom: the canvas covers the whole page
        // from its top-left corner, so a content rectangle smaller than the page changes nothing
        // here.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Method raster = Canvas.class.getDeclaredMethod("nInitRaster", long.class);
        raster.setAccessible(true);
        long canvas = (long) raster.invoke(null, bitmap.getNativeInstance());
        pageBitmaps.put(canvas, bitmap);
        return canvas;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) throws Exception {
        Method handle = Canvas.class.getDeclaredMethod("getNativeCanvasWrapper");
        handle.setAccessible(true);
        pages.add(pageBitmaps.remove((long) handle.invoke(page.getCanvas())));
        reflector(Finisher.class, document).finishPage(page);
    }

    @ForType(PdfDocument.class)
    interface Finisher {
        @Direct
        void finishPage(PdfDocument.Page page);
    }

    /**
     * The handle and chunk arguments are ignored. The whole file is built in memory and written to
     * the stream in one call, where Android copies the native output through the chunk buffer.
     */
    @Implementation
    protected void nativeWriteTo(long handle, OutputStream out, byte[] chunk) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(pdf, "%PDF-1.4\n");
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < pages.size(); p++) kids.append(3 + 3 * p).append(" 0 R ");
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>".getBytes(StandardCharsets.US_ASCII));
        object(pdf, offsets, ("<< /Type /Pages /Count " + pages.size() + " /Kids [" + kids + "] >>").getBytes(StandardCharsets.US_ASCII));
        for (int p = 0; p < pages.size(); p++) {
            Bitmap page = pages.get(p);
            int w = page.getWidth(), h = page.getHeight();
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            page.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            String draw = "q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q\n";
            object(pdf, offsets, ("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /Im0 " + (5 + 3 * p) + " 0 R >> >> /Contents " + (4 + 3 * p) + " 0 R >>").getBytes(StandardCharsets.US_ASCII));
            object(pdf, offsets, ("<< /Length " + draw.length() + " >>\nstream\n" + draw + "endstream").getBytes(StandardCharsets.US_ASCII));
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            image.write(("<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.size() + " >>\nstream\n").getBytes(StandardCharsets.US_ASCII));
            jpeg.writeTo(image);
            image.write("\nendstream".getBytes(StandardCharsets.US_ASCII));
            object(pdf, offsets, image.toByteArray());
        }
        int xref = pdf.size();
        write(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) write(pdf, String.format("%010d 00000 n \n", offset));
        write(pdf, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        out.write(pdf.toByteArray());
    }

    static void object(ByteArrayOutputStream pdf, List<Integer> offsets, byte[] body) {
        offsets.add(pdf.size());
        write(pdf, offsets.size() + " 0 obj\n");
        pdf.write(body, 0, body.length);
        write(pdf, "\nendobj\n");
    }

    static void write(ByteArrayOutputStream pdf, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        pdf.write(bytes, 0, bytes.length);
    }
}
