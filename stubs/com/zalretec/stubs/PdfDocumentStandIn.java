/*
 * STAND-IN, not product code: Robolectric, the Android host here, has no native PDF writer behind
 * android.graphics.pdf.PdfDocument. This shadow draws each page on a bitmap and writes the pages as
 * images in a plain PDF file, so that printing a profile works under it.
 */
package com.zalretec.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

@Implements(PdfDocument.class)
public class PdfDocumentStandIn {
    private final List<Bitmap> pages = new ArrayList<>();
    private final List<PdfDocument.PageInfo> infos = new ArrayList<>();
    private Bitmap current;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws ReflectiveOperationException {
        // There is no check for an unfinished page here, unlike Android's PdfDocument, which
        // throws IllegalStateException when a page is still open or the document is closed.
        current = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(current);
        canvas.drawColor(Color.WHITE);
        Constructor<PdfDocument.Page> page = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
        page.setAccessible(true);
        return page.newInstance(canvas, info);
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        // The page passed in is not checked against the open one, unlike Android, which throws for
        // a page that is not the current one.
        pages.add(current);
        infos.add(page.getInfo());
    }

    /** The finished pages, as the real writer lists them. */
    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return infos;
    }

    @Implementation
    protected void close() {
    }

    /** Objects: 1 catalog, 2 page tree, then for page i: 3+3i the page, 4+3i its content, 5+3i its image. */
    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(pdf, "%PDF-1.4\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(3 + 3 * i).append(" 0 R ");
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>", null);
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>", null);
        for (int i = 0; i < pages.size(); i++) {
            Bitmap bitmap = pages.get(i);
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Contents " + (4 + 3 * i)
                    + " 0 R /Resources << /XObject << /P " + (5 + 3 * i) + " 0 R >> >> >>", null);
            object(pdf, offsets, "", ("q " + w + " 0 0 " + h + " 0 0 cm /P Do Q").getBytes(StandardCharsets.US_ASCII));
            ByteArrayOutputStream rgb = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(rgb)) {
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++) {
                        int pixel = bitmap.getPixel(x, y);
                        deflater.write(new byte[]{(byte) (pixel >> 16), (byte) (pixel >> 8), (byte) pixel});
                    }
            }
            object(pdf, offsets, "/Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode", rgb.toByteArray());
        }
        int xref = pdf.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) table.append(String.format("%010d 00000 n \n", offset));
        write(pdf, table + "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
    }

    /** A dictionary object, or a stream object with these dictionary entries when stream is given. */
    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String dictionary, byte[] stream) throws IOException {
        offsets.add(pdf.size());
        write(pdf, offsets.size() + " 0 obj\n");
        if (stream == null) write(pdf, dictionary + "\n");
        else {
            write(pdf, "<< " + dictionary + " /Length " + stream.length + " >>\nstream\n");
            pdf.write(stream);
            write(pdf, "\nendstream\n");
        }
        write(pdf, "endobj\n");
    }

    private static void write(ByteArrayOutputStream pdf, String text) throws IOException {
        pdf.write(text.getBytes(StandardCharsets.US_ASCII));
    }
}
