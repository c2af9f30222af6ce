// Host stand-in: the page side of ShadowPdfRenderer. A page of android.graphics.pdf.PdfRenderer
// measured and drawn by PDFBox: its size in points, and render() drawing it over the app's Bitmap.
package kr.dravevel.papertube.host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.RenderDestination;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    private ShadowPdfRenderer renderer;
    private int index;
    private int width;
    private int height;

    @Implementation
    protected void __constructor__(PdfRenderer owner, int index) {
        this.renderer = Shadow.extract(owner);
        this.index = index;
        PDPage page = renderer.document.getPage(index);
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        width = (int) (turned ? box.getHeight() : box.getWidth());
        height = (int) (turned ? box.getWidth() : box.getHeight());
    }

    @Implementation
    protected int getWidth() {
        return width;
    }

    @Implementation
    protected int getHeight() {
        return height;
    }

    /**
     * Draws the page stretched over the whole bitmap, over what the bitmap already holds (the
     * page's paper is not painted). The callers pass no clip and no transform.
     */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        throwIfClosed();
        // Android's render accepts a clip rectangle and an affine transform. This stub throws for
        // either one, so it can only draw a whole page stretched over the whole bitmap.
        if (destClip != null || transform != null) {
            throw new UnsupportedOperationException("the host renders whole pages only");
        }
        if (renderMode != PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY && renderMode != PdfRenderer.Page.RENDER_MODE_FOR_PRINT) {
            throw new IllegalArgumentException("Unsupported render mode");
        }
        // Android rejects a destination bitmap whose config is not ARGB_8888 with an
        // IllegalArgumentException. This stub checks no config and reads and writes the pixels of
        // any bitmap.
        int w = destination.getWidth();
        int h = destination.getHeight();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        // PDFBox clears the page with the background colour first: keep it transparent.
        graphics.setBackground(new Color(0, true));
        try {
            renderer.renderer.renderPageToGraphics(index, graphics, (float) w / width, (float) h / height,
                    renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT ? RenderDestination.PRINT : RenderDestination.VIEW);
        } catch (IOException e) {
            throw new IllegalStateException("cannot render page " + index, e);
        } finally {
            graphics.dispose();
        }
        int[] page = image.getRGB(0, 0, w, h, null, 0, w);
        int[] pixels = new int[w * h];
        destination.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = over(page[i], pixels[i]);
        }
        destination.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    @Implementation
    protected void close() {
        throwIfClosed();
        renderer.currentPage = null;
        renderer = null;
    }

    private void throwIfClosed() {
        if (renderer == null) {
            throw new IllegalStateException("Already closed");
        }
    }

    /** Source-over of two unpremultiplied ARGB colours. */
    private static int over(int src, int dst) {
        int sa = src >>> 24;
        int da = dst >>> 24;
        if (sa == 255 || da == 0) {
            return src;
        }
        if (sa == 0) {
            return dst;
        }
        int a = sa + da * (255 - sa) / 255;
        int color = a << 24;
        for (int shift = 0; shift < 24; shift += 8) {
            int s = src >> shift & 0xff;
            int d = dst >> shift & 0xff;
            color |= ((s * sa + d * da * (255 - sa) / 255) / a) << shift;
        }
        return color;
    }
}
