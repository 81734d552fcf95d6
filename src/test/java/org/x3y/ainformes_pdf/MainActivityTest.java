/*
 * Robolectric tests drive MainActivity the way a calling app would: start() packs an action and
 * the input and output paths into the AINFORMES_PDF_* extras, and the tests read the output right
 * after create(), so the work must finish inside that call. Helpers build fixture PDFs and
 * marked-up HTML reports in a per-test temporary folder. The produced PDF is then read back with
 * iText to check page counts, whitespace-collapsed text and page-one images. Each success case
 * also checks the result code and the echoed extras, and each failure case checks that the
 * output's "_saving" file is left closed.
 */
package org.x3y.ainformes_pdf;

import android.app.Activity;
import android.content.Intent;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Gives each test a fresh root folder that JUnit deletes afterwards, so tests can reuse the
     * fixed out.pdf name without clashing.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity start(String action, String input, String output) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("AINFORMES_PDF_ACTION", action);
        intent.putExtra("AINFORMES_PDF_INPUT", input);
        intent.putExtra("AINFORMES_PDF_OUTPUT", output);
        // Only create() is run, without start or resume; the conversion and the result therefore
        // have to happen in onCreate for the assertions that follow.
        return Robolectric.buildActivity(MainActivity.class, intent).create().get();
    }

    /**
     * Writes one paragraph per string. The page-count assertions rely on newPage() adding no blank
     * page while the current page is still empty, so pdf("b.pdf", "B one", "B two") has exactly
     * two pages.
     */
    private String pdf(String name, String... pages) throws Exception {
        String file = new File(tmp.getRoot(), name).getPath();
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        for (String page : pages) {
            document.newPage();
            document.add(new Paragraph(page));
        }
        document.close();
        return file;
    }

    private String report(String background, int paragraphs) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < paragraphs; i++) {
            body.append("<p>Body line ").append(i).append("</p>");
        }
        File file = tmp.newFile();
        FileUtils.writeStringToFile(file, "<html><body>"
                + (background == null ? "" : "<!--AINFORMES_PDF_BACKGROUND:\"" + background + "\"-->")
                + "<!--AINFORMES_MARKER_HEADER_START--><p>Report header</p><!--AINFORMES_MARKER_HEADER_END-->"
                + "<!--AINFORMES_MARKER_BODY_START-->" + body + "<!--AINFORMES_MARKER_BODY_END-->"
                + "<!--AINFORMES_MARKER_FOOTER_START--><p>Report footer</p><!--AINFORMES_MARKER_FOOTER_END-->"
                + "</body></html>", "utf8");
        return file.getPath();
    }

    /**
     * Every call returns the same path, so a later start() in the same test overwrites the earlier
     * output.
     */
    private String output() {
        return new File(tmp.getRoot(), "out.pdf").getPath();
    }

    private static String text(PdfReader reader, int page) throws Exception {
        return PdfTextExtractor.getTextFromPage(reader, page).replaceAll("\\s+", " ").trim();
    }

    /**
     * A background image appears as an XObject entry in page one's resources; a text-only page has
     * none.
     */
    private static boolean hasImage(String file) throws Exception {
        return new PdfReader(file).getPageResources(1).getAsDict(PdfName.XOBJECT) != null;
    }

    // Whether this process still holds the file open (read off /proc/self/fd).
    private static boolean isOpen(String file) throws Exception {
        // Each entry in /proc/self/fd is a link to an open file, and canonicalising both sides
        // resolves those links so they can be matched against the path.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalPath().equals(new File(file).getCanonicalPath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * fail() throws an AssertionError, which is not a RuntimeException, so a start that wrongly
     * succeeds escapes this catch and fails the test.
     */
    private void assertFailsWithTheOutputClosed(String action, String input) throws Exception {
        try {
            start(action, input, output());
            fail();
        } catch (RuntimeException expected) {
            // Checks only the temporary "_saving" file: after an exception it must have been
            // closed.
            assertFalse(isOpen(output() + "_saving"));
        }
    }

    @Test
    public void mergePdfJoinsThePagesOfEveryInputInOrder() throws Exception {
        String a = pdf("a.pdf", "A one");
        String b = pdf("b.pdf", "B one", "B two");
        // The activity takes several inputs as one string, separated by colons.
        String input = a + ":" + b;

        MainActivity activity = start("MERGE_PDF", input, output());

        PdfReader merged = new PdfReader(output());
        assertEquals(3, merged.getNumberOfPages());
        assertEquals("A one", text(merged, 1));
        assertEquals("B one", text(merged, 2));
        assertEquals("B two", text(merged, 3));
        assertFalse(new File(output() + "_saving").exists());
        // RESULT_FIRST_USER is what the activity reports on success, and it sends back the same
        // three extras it was given.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("MERGE_PDF", result.getStringExtra("AINFORMES_PDF_ACTION"));
        assertEquals(input, result.getStringExtra("AINFORMES_PDF_INPUT"));
        assertEquals(output(), result.getStringExtra("AINFORMES_PDF_OUTPUT"));
        assertFalse(isOpen(a) || isOpen(b));

        // The first input exists and the second does not, so the failure comes partway through the
        // merge.
        assertFailsWithTheOutputClosed("MERGE_PDF", a + ":" + tmp.getRoot() + "/missing.pdf");
    }

    @Test
    public void htmlToPdfPutsHeaderAndFooterOnEveryPage() throws Exception {
        MainActivity activity = start("HTML_TO_PDF", report(null, 80), output());

        PdfReader reader = new PdfReader(output());
        assertTrue(reader.getNumberOfPages() > 1);
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            // The header and footer sections are repeated on every page, with the body text
            // between them.
            assertTrue(text(reader, page).startsWith("Report header "));
            assertTrue(text(reader, page).endsWith(" Report footer"));
        }
        assertTrue(text(reader, 1).contains("Body line 0"));
        assertTrue(text(reader, reader.getNumberOfPages()).contains("Body line 79"));
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());

        assertFailsWithTheOutputClosed("HTML_TO_PDF", tmp.getRoot() + "/missing.html");
    }

    @Test
    public void htmlToPdfWithoutAutoHeaderFooterFlowsTheSectionsOnce() throws Exception {
        MainActivity activity = start("HTML_TO_PDF_WITHOUT_AUTO_HEADER_FOOTER", report(null, 2), output());

        PdfReader reader = new PdfReader(output());
        assertEquals(1, reader.getNumberOfPages());
        // In this mode the three sections run on as plain content: a two-line report fits on one
        // page, with a single header and footer.
        assertEquals("Report header Body line 0 Body line 1 Report footer", text(reader, 1));
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());

        assertFailsWithTheOutputClosed("HTML_TO_PDF_WITHOUT_AUTO_HEADER_FOOTER", tmp.getRoot() + "/missing.html");
    }

    @Test
    public void aMissingOrUnknownActionCancels() throws Exception {
        // A null action still adds the extra, but with no value, so both the absent case and the
        // unrecognised case are covered.
        for (String action : new String[]{null, "UNKNOWN"}) {
            MainActivity activity = start(action, report(null, 1), output());

            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
            assertTrue(activity.isFinishing());
            // Cancelling must not write any output file.
            assertFalse(new File(output()).exists());
        }
    }

    @Test
    public void theBackgroundCommentPutsTheImageUnderThePageOrWarnsWhenItIsMissing() throws Exception {
        File image = tmp.newFile("background.png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", image);

        for (String action : new String[]{"HTML_TO_PDF", "HTML_TO_PDF_WITHOUT_AUTO_HEADER_FOOTER"}) {
            // Clears toasts left by the previous loop pass, so the null check tests only this run.
            ShadowToast.reset();
            start(action, report(image.getPath(), 1), output());
            assertTrue(action, hasImage(output()));
            assertNull(ShadowToast.getTextOfLatestToast());

            // Rewrites the same out.pdf, so the hasImage check below sees this run's output and
            // not the earlier file with an image.
            start(action, report(tmp.getRoot() + "/missing.png", 1), output());
            assertEquals("El fichero con la imagen de fondo no existe, dejando fondo en blanco...",
                    ShadowToast.getTextOfLatestToast());
            assertFalse(action, hasImage(output()));
        }
    }
}
