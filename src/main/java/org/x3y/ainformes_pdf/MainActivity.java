/*
 * Runs one PDF job described by the launching intent's extras and returns the outcome to the
 * caller: it either joins several PDFs or renders an HTML file into a PDF. onCreate dispatches on
 * the action to mergePdf, convertToPdf or convertToPdfWithoutAutoHeaderFooter, each writing to the
 * output path plus "_saving", then renames that file to the final path and replies with
 * RESULT_FIRST_USER. Both HTML converters split the source into header, body and footer with
 * deleteSection and read an optional background image path from a marker comment. convertToPdf
 * also measures header and footer with getElementListHeight to reserve page margins and repeat
 * them on every page.
 */
package org.x3y.ainformes_pdf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.tool.xml.ElementList;
import com.itextpdf.tool.xml.XMLWorkerHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("onCreate", "START");

        Intent activityIntent = getIntent();

        if (activityIntent != null) {
            // All three extras are read before the action is known; inputFile and outputFile are
            // used unchecked by every branch, so each action expects both to be set.
            String action = activityIntent.getStringExtra("AINFORMES_PDF_ACTION");
            String inputFile = activityIntent.getStringExtra("AINFORMES_PDF_INPUT");
            String outputFile = activityIntent.getStringExtra("AINFORMES_PDF_OUTPUT");

            if ("MERGE_PDF".equals(action)) {
                try {
                    // Several input paths come joined by ':', e.g. "a.pdf:b.pdf" becomes [a.pdf,
                    // b.pdf], merged in that order.
                    List<String> inputFiles = Arrays.asList(inputFile.split(":"));
                    // Writing under a temporary name means the final path only appears once the
                    // PDF has been fully closed.
                    mergePdf(inputFiles,outputFile+"_saving");

                    File src = new File(outputFile+"_saving");
                    File dest = new File(outputFile);
                    src.renameTo(dest);

                    Log.d("onCreate", "DONE");

                    Intent intent = new Intent();
                    intent.putExtra("AINFORMES_PDF_ACTION", action);
                    intent.putExtra("AINFORMES_PDF_INPUT", inputFile);
                    intent.putExtra("AINFORMES_PDF_OUTPUT", outputFile);
                    // The reply echoes the request's three extras, so the caller can match it to
                    // the job it started.
                    setResult(RESULT_FIRST_USER, intent);
                    finish();
                    return;
                } catch (Exception e) {
                    // A failure in any branch is rethrown unchecked, so no result is set for it
                    // and the activity does not reach finish() here.
                    throw new RuntimeException(e);
                }
            } else if ("HTML_TO_PDF".equals(action)) {
                try {
                    convertToPdf(inputFile,outputFile+"_saving");

                    File src = new File(outputFile+"_saving");
                    File dest = new File(outputFile);
                    src.renameTo(dest);

                    Log.d("onCreate", "DONE");

                    Intent intent = new Intent();
                    intent.putExtra("AINFORMES_PDF_ACTION", action);
                    intent.putExtra("AINFORMES_PDF_INPUT", inputFile);
                    intent.putExtra("AINFORMES_PDF_OUTPUT", outputFile);
                    setResult(RESULT_FIRST_USER, intent);
                    finish();
                    return;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            } else if ("HTML_TO_PDF_WITHOUT_AUTO_HEADER_FOOTER".equals(action)) {
                try {
                    convertToPdfWithoutAutoHeaderFooter(inputFile,outputFile+"_saving");

                    File src = new File(outputFile+"_saving");
                    File dest = new File(outputFile);
                    src.renameTo(dest);

                    Log.d("onCreate", "DONE");

                    Intent intent = new Intent();
                    intent.putExtra("AINFORMES_PDF_ACTION", action);
                    intent.putExtra("AINFORMES_PDF_INPUT", inputFile);
                    intent.putExtra("AINFORMES_PDF_OUTPUT", outputFile);
                    setResult(RESULT_FIRST_USER, intent);
                    finish();
                    return;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }

        // Reached with no intent or an unrecognised action.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Appends every page of each input file, in list order, into one new PDF via PdfCopy; the
     * stream is closed in finally even when a read or copy fails.
     */
    private void mergePdf(List<String> inputFiles, String outputFile) throws IOException, DocumentException {
        Document document = new Document();
        FileOutputStream outputStream = new FileOutputStream(outputFile);

        try {
            PdfCopy copy = new PdfCopy(document, outputStream);

            document.open();

            for (String inFileName : inputFiles) {
                PdfReader reader = new PdfReader(inFileName);
                int numberOfPages = reader.getNumberOfPages();

                // PdfReader numbers pages from 1, so the loop runs 1..numberOfPages inclusive.
                for (int i = 1; i <= numberOfPages; i++) {
                    PdfImportedPage page = copy.getImportedPage(reader, i);
                    copy.addPage(page);
                }

                // Releasing the reader from the copy before closing it lets its data be flushed
                // and dropped before the next file is opened.
                copy.freeReader(reader);
                reader.close();
            }

            document.close();
        } finally {
            outputStream.close();
        }
    }

    // Removes the first block delimited by the START/END markers of the given section.
    private String deleteSection (String source, String section) {
        // Because .* is greedy and DOTALL spans newlines, repeated markers for one section make
        // the match run from the first START to the last END; if no pair is found the source is
        // returned unchanged.
        Pattern p = Pattern.compile("<!--AINFORMES_MARKER_" + section +
                        "_START-->.*<!--AINFORMES_MARKER_" + section +"_END-->",
                Pattern.DOTALL);

        Matcher m = p.matcher(source);

        return m.replaceFirst("");
    }

    /**
     * Measures how tall the elements are when laid out at the document's content width, by a
     * simulated layout that draws nothing.
     */
    private float getElementListHeight (Document document, ElementList elementList) {
        ColumnText ct = new ColumnText(null);
        // The column is as wide as the page between margins (595 - 36 - 36 = 523 points on the
        // default A4 page) and 10000 points tall, which caps the measurable height.
        ct.setSimpleColumn(0, 0, document.right()-document.left(), 10000);

        for (Element e : elementList) {
            ct.addElement(e);
        }

        try {
            // go(true) only simulates, which is why the ColumnText can be built without a canvas.
            ct.go(true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // The y line ends just below the last laid-out line, e.g. content 50 points tall leaves it
        // at 9950, giving 50.
        return 10000-ct.getYLine();
    }

    /**
     * Renders header, body and footer as one continuous flow with fixed 36-point margins, so the
     * header shows only before the body and the footer only after it.
     */
    public void convertToPdfWithoutAutoHeaderFooter (String inputFile, String outputFile) throws Exception {
        Document document = new Document();
        FileOutputStream outputStream = new FileOutputStream(outputFile);

        try {
            PdfWriter writer = PdfWriter.getInstance(document, outputStream);

            String htmlContent = FileUtils.readFileToString(new File(inputFile),"utf8");
            String backgroundFile = null;

            // Takes the quoted path from the first background marker only; the non-greedy group
            // stops at the first closing quote.
            Pattern p = Pattern.compile("<!--AINFORMES_PDF_BACKGROUND:\"(.*?)\"-->");
            Matcher m = p.matcher(htmlContent);

            if (m.find()) {
                backgroundFile = m.group(1);
            }

            final Image img;

            if ((backgroundFile != null) && (!backgroundFile.isEmpty())) {
                File bfd = new File(backgroundFile);

                if ((bfd.exists()) && (!bfd.isDirectory())) {
                    img = Image.getInstance(backgroundFile);
                    // Stretches the image to the whole page size, margins included, anchored at
                    // the lower-left corner.
                    img.scaleAbsolute(document.getPageSize());
                    img.setAbsolutePosition(0, 0);

                } else {
                    img = null;
                    Toast.makeText(this, "El fichero con la imagen de fondo no existe, dejando fondo en blanco...", Toast.LENGTH_LONG).show();
                }
            } else {
                img = null;
            }

            // Each part is the full source with the other two marked sections removed, so text
            // outside all markers ends up in every part.
            String headerSource = deleteSection(deleteSection(htmlContent, "BODY"), "FOOTER");
            String footerSource = deleteSection(deleteSection(htmlContent, "BODY"), "HEADER");
            String bodySource = deleteSection(deleteSection(htmlContent, "HEADER"), "FOOTER");

            int topMargin = 36;
            int bottomMargin = 36;

            document.setMargins(36, 36, topMargin, bottomMargin);

            // The page event and margins must be set before open() so the first page already gets
            // them; the image goes on the layer under the content so text stays readable.
            writer.setPageEvent(new PdfPageEventHelper() {
                @Override
                public void onStartPage(PdfWriter writer, Document document) {
                    super.onStartPage(writer, document);
                    try {
                        if (img != null)
                            writer.getDirectContentUnder().addImage(img);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });

            document.open();

            // The three parts are parsed one after another into the same document, keeping header,
            // body, footer order.
            XMLWorkerHelper.getInstance().parseXHtml(writer, document, new StringReader(headerSource));
            XMLWorkerHelper.getInstance().parseXHtml(writer, document, new StringReader(bodySource));
            XMLWorkerHelper.getInstance().parseXHtml(writer, document, new StringReader(footerSource));

            document.close();
            writer.close();
        } finally {
            outputStream.close();
        }
    }

    /**
     * Reserves room for the header and footer in the top and bottom margins and redraws both on
     * every page, with the body flowing in between.
     */
    public void convertToPdf (String inputFile, String outputFile) throws Exception {
        Document document = new Document();
        FileOutputStream outputStream = new FileOutputStream(outputFile);

        try {
            PdfWriter writer = PdfWriter.getInstance(document, outputStream);

            String htmlContent = FileUtils.readFileToString(new File(inputFile),"utf8");
            String backgroundFile = null;

            Pattern p = Pattern.compile("<!--AINFORMES_PDF_BACKGROUND:\"(.*?)\"-->");
            Matcher m = p.matcher(htmlContent);

            if (m.find()) {
                backgroundFile = m.group(1);
            }

            final Image img;

            if ((backgroundFile != null) && (!backgroundFile.isEmpty())) {
                File bfd = new File(backgroundFile);

                if ((bfd.exists()) && (!bfd.isDirectory())) {
                    img = Image.getInstance(backgroundFile);
                    img.scaleAbsolute(document.getPageSize());
                    img.setAbsolutePosition(0, 0);

                } else {
                    img = null;
                    Toast.makeText(this, "El fichero con la imagen de fondo no existe, dejando fondo en blanco...", Toast.LENGTH_LONG).show();
                }
            } else {
                img = null;
            }

            String headerSource = deleteSection(deleteSection(htmlContent, "BODY"), "FOOTER");
            String footerSource = deleteSection(deleteSection(htmlContent, "BODY"), "HEADER");
            String bodySource = deleteSection(deleteSection(htmlContent, "HEADER"), "FOOTER");

            // Header and footer are parsed once into element lists and reused on every page by the
            // page event.
            final ElementList header = XMLWorkerHelper.parseToElementList(headerSource, null);
            final float headerHeight = getElementListHeight(document, header);

            final ElementList footer = XMLWorkerHelper.parseToElementList(footerSource, null);
            final float footerHeight = getElementListHeight(document, footer);

            Log.d("headerHeight",Float.toString(headerHeight));
            Log.d("footerHeight",Float.toString(footerHeight));

            // Margins grow by the measured heights, e.g. headerHeight 50 gives a top margin of 86,
            // so on an 842-point A4 page top() is 756.
            float topMargin = 36 + headerHeight;
            float bottomMargin = 36 + footerHeight;

            document.setMargins(36, 36, topMargin, bottomMargin);

            // Must be registered before open() so the first page is decorated as well.
            writer.setPageEvent(new PdfPageEventHelper() {
                @Override
                public void onStartPage(PdfWriter writer, Document document) {
                    super.onStartPage(writer, document);
                    try {
                        ColumnText ctHeader = new ColumnText(writer.getDirectContent());
                        // The header box runs from top() up by headerHeight, e.g. 756 to 806,
                        // leaving the base 36 points free above it.
                        ctHeader.setSimpleColumn(new Rectangle(document.left(), document.top(), document.right(), document.top() + headerHeight));

                        for (Element e : header) {
                            ctHeader.addElement(e);
                        }

                        ctHeader.go();

                        ColumnText ctFooter = new ColumnText(writer.getDirectContent());
                        // The footer box sits directly under the content area, from bottom() -
                        // footerHeight up to bottom(), which is 36 points above the page edge.
                        ctFooter.setSimpleColumn(new Rectangle(document.left(), document.bottom() - footerHeight, document.right(), document.bottom()));

                        for (Element e : footer) {
                            ctFooter.addElement(e);
                        }

                        ctFooter.go();

                        // Added to the under-layer, so the background sits beneath the header,
                        // footer and body even though it is added last.
                        if (img != null)
                            writer.getDirectContentUnder().addImage(img);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });

            // Only the body is parsed into the flow; header and footer come solely from the page
            // event.
            document.open();
            XMLWorkerHelper.getInstance().parseXHtml(writer, document, new StringReader(bodySource));
            document.close();
            writer.close();
        } finally {
            outputStream.close();
        }
    }

}
