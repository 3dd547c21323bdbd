/*
 * Renders test-plan results as PDF reports with PDFBox. It produces two kinds: a portrait
 * single-device report, with a title block and one parameter/value table per test step, and a
 * landscape batch report, with one row per device run and one column per step. Both entry points
 * first rebuild the shared locale formatters. They then take the first ExportToPDFStep to work out
 * the output path and header image, and draw through a PdfContext that holds the current page, its
 * open content stream and a Y cursor moving down the page. Page numbers are stamped in a second
 * pass, and then the file is saved. The single-device report only covers steps after the last
 * passing export step, or the whole plan when none passed. convertToPDFA optionally reloads the
 * saved file, adds a colour profile, an embedded font, a structure root, mark info and XMP
 * metadata, writes a copy and logs a preflight check.
 */
package com.telratec.st_caplink.utils;

import com.google.common.collect.Iterables;
import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameter;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterBool;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterChannelSelect;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterList;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterNumeric;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterText;
import com.telratec.st_caplink.testplan.TestPlan;
import com.telratec.st_caplink.testplan.teststeps.TestStep;
import com.telratec.st_caplink.testplan.teststeps.device.ChargeCapacitor;
import com.telratec.st_caplink.testplan.teststeps.device.Correction;
import com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep;
import com.telratec.st_caplink.testplan.teststeps.device.Discharge;
import com.telratec.st_caplink.testplan.teststeps.device.FinalDeviceTestResults;
import com.telratec.st_caplink.testplan.teststeps.device.PrintLabelStep;
import com.telratec.st_caplink.testplan.teststeps.device.ResetSorterStep;
import com.telratec.st_caplink.testplan.teststeps.device.SetRelaisMatrix;
import com.telratec.st_caplink.testplan.teststeps.device.SetSorterStep;
import com.telratec.st_caplink.testplan.teststeps.device.WaitForDeviceEventStep;
import com.telratec.st_caplink.testplan.teststeps.device.utils.UnitUtils;
import com.telratec.st_caplink.testplan.teststeps.logic.EnterDUTId;
import com.telratec.st_caplink.testplan.teststeps.logic.ExportToPDFStep;
import com.telratec.st_caplink.testplan.teststeps.logic.ExportToTableFileStep;
import com.telratec.st_caplink.testplan.teststeps.logic.GeneratedTextFieldStep;
import com.telratec.st_caplink.testplan.teststeps.logic.InstructionStep;
import com.telratec.st_caplink.testplan.teststeps.logic.PauseStep;
import com.telratec.st_caplink.testplan.teststeps.logic.RepeatTestPlan;
import com.telratec.st_caplink.testplan.teststeps.logic.TextFieldStep;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.measure.unit.Unit;
import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDMarkInfo;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureElement;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureTreeRoot;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.preflight.Format;
import org.apache.pdfbox.preflight.PreflightDocument;
import org.apache.pdfbox.preflight.ValidationResult;
import org.apache.pdfbox.preflight.parser.PreflightParser;
import org.apache.shiro.SecurityUtils;
import org.jscience.physics.amount.Amount;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PDFTools {
    private static final transient Logger log = LoggerFactory.getLogger(PDFTools.class);
    /**
     * Day.month.year date pattern shared by both reports; initFormatters rebuilds it on each
     * export, so any helper that formats a date must run after that call.
     */
    private static SimpleDateFormat sdtF;
    /**
     * At most five fraction digits, e.g. 1.234567 prints as 1.23457; decimal and grouping symbols
     * follow the locale chosen in initFormatters.
     */
    private static DecimalFormat decimalFormat;
    /**
     * Mantissa-exponent form, e.g. 0.00047 prints as 4.7E-4; the unit helpers read the exponent
     * from this string to choose a prefixed unit.
     */
    private static DecimalFormat scientificFormat;

    /**
     * Builds all three formatters from the application locale, or the JVM default when none is
     * set; createPDF and createBatchPDF call it first so numbers and dates follow the current
     * language.
     */
    private static void initFormatters() {
        Locale locale = ST_Caplink.getCurrentLocale();
        if (locale == null) {
            locale = Locale.getDefault();
        }
        sdtF = new SimpleDateFormat("dd.MM.yyyy", locale);
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
        decimalFormat = new DecimalFormat("0.#####", symbols);
        scientificFormat = new DecimalFormat("0.#####E0", symbols);
    }

    /**
     * Used for drawing and by addFont in the PDF/A pass; drawing falls back to a system font and
     * then standard Helvetica when it is absent, but addFont throws and the exception reaches
     * createPDF's catch.
     */
    private static final String FONT_PATH = "C:\\ProgramData\\Telratec\\ST®EOL\\img\\HelveticaTT.ttf";
    /**
     * ICC profile that addColorProfile embeds as the document's output intent.
     */
    private static final String COLOR_PROFILE_PATH = "C:\\ProgramData\\Telratec\\ST®EOL\\img\\sRGB2014.icc";
    /**
     * Result stamps and the default header image; each is skipped without error when its file
     * doesn't exist.
     */
    private static final String FAILED_IMAGE_FILE = "C:\\ProgramData\\Sourcetronic\\ST®EOL\\img\\failed.png";
    private static final String PASSED_IMAGE_FILE = "C:\\ProgramData\\Sourcetronic\\ST®EOL\\img\\passed.png";
    private static final String HEADER_IMAGE_FILE = "C:\\ProgramData\\Sourcetronic\\ST®EOL\\img\\header.jpg";
    /**
     * Step classes left out of both reports' step tables; the check compares exact classes, so a
     * subclass of a listed class is still printed.
     */
    private static final List<Class<? extends TestStep>> IGNORED_TEST_STEPS_FOR_PDF = Arrays.asList(
            SetRelaisMatrix.class,
            PauseStep.class,
            EnterDUTId.class,
            Correction.class,
            RepeatTestPlan.class,
            PrintLabelStep.class,
            WaitForDeviceEventStep.class,
            ResetSorterStep.class,
            SetSorterStep.class,
            Discharge.class,
            ChargeCapacitor.class,
            ExportToTableFileStep.class
    );

    /**
     * Mutable drawing state for one document: the page being filled, its open content stream and a
     * Y cursor that starts under the top margin and moves down. Every draw method calls
     * ensureSpace, draws just below currentY and lowers it, so a full page is closed and a new one
     * begun automatically. Callers also lower currentY directly to add spacing. Coordinates are
     * PDF points with the origin at the bottom-left corner.
     */
    private static class PdfContext {
        final PDDocument doc;
        final PDFont font;
        /**
         * Null until newPage runs, so newPage must be called once before any draw method.
         */
        PDPage currentPage;
        PDPageContentStream contentStream;
        float currentY;
        /**
         * Left and right inset for text and for table lines, which run from marginX to pageWidth
         * minus marginX.
         */
        final float marginX = 50;
        /**
         * Lower limit that ensureSpace checks, and the gap left above the first line of each page.
         */
        final float marginY;
        final float pageWidth;
        final float pageHeight;
        final boolean isLandscape;

        PdfContext(PDDocument doc, PDFont font) {
            this(doc, font, false);
        }

        /**
         * A4 sizes in points: portrait 595 x 842 with a 100-point vertical margin, landscape 842 x
         * 595 with 50, so a landscape page starts its cursor at 545 and a portrait one at 742.
         */
        PdfContext(PDDocument doc, PDFont font, boolean isLandscape) {
            this.doc = doc;
            this.font = font;
            this.isLandscape = isLandscape;
            if (isLandscape) {
                this.pageWidth = 842;
                this.pageHeight = 595;
                this.marginY = 50;
            } else {
                this.pageWidth = 595;
                this.pageHeight = 842;
                this.marginY = 100;
            }
        }

        /**
         * Closes the previous page's stream before opening one on the new page, since a page's
         * stream must be closed before another is opened or the document saved; the cursor resets
         * to pageHeight minus marginY.
         */
        void newPage() throws IOException {
            closeStream();
            if (isLandscape) {
                // Swap width and height for landscape
                currentPage = new PDPage(new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth()));
            } else {
                currentPage = new PDPage(PDRectangle.A4);
            }
            doc.addPage(currentPage);
            contentStream = new PDPageContentStream(doc, currentPage);
            currentY = pageHeight - marginY;
        }

        /**
         * Starts a new page when drawing spaceNeeded points would cross the bottom margin, e.g. in
         * portrait with currentY 110 and 17 needed, 93 < 100 gives a page break.
         */
        void ensureSpace(float spaceNeeded) throws IOException {
            if (currentY - spaceNeeded < marginY) {
                newPage();
            }
        }

        /**
         * Setting the field to null makes a repeated call harmless, as when newPage or the final
         * close runs after an earlier close.
         */
        void closeStream() throws IOException {
            if (contentStream != null) {
                contentStream.close();
                contentStream = null;
            }
        }

        /**
         * Draws one line with its baseline size points under the cursor, then lowers the cursor by
         * size plus 5; at 12 pt from 742 the baseline lands at 730 and the cursor ends at 725.
         * Null or empty text draws nothing and leaves the cursor alone. Text isn't wrapped, so a
         * long line runs past the right margin.
         */
        void drawText(String text, float size, float xOffset) throws IOException {
            if (text == null || text.isEmpty()) return;
            // Line breaks become spaces
            text = text.replace("\r", "").replace("\n", " ");
            // Reserves exactly what the cursor will move, so a line never starts below the bottom
            // margin.
            ensureSpace(size + 5);
            contentStream.beginText();
            contentStream.setFont(font, size);
            contentStream.newLineAtOffset(marginX + xOffset, currentY - size);
            contentStream.showText(text);
            contentStream.endText();
            currentY -= (size + 5);
        }

        /**
         * 18-point line plus a 10-point gap, 33 points of cursor movement in total.
         */
        void drawTitle(String text) throws IOException {
            drawText(text, 18, 0);
            currentY -= 10;
        }

        /**
         * Gap of 10 above and 5 below a 12-point line, 32 points in all; if drawText then needs a
         * new page, the top gap is lost because newPage resets the cursor.
         */
        void drawHeading(String text) throws IOException {
            currentY -= 10;
            drawText(text, 12, 0);
            currentY -= 5;
        }

        /**
         * Places the image with (x, y) as its lower-left corner at absolute coordinates and never
         * moves the cursor, so callers lower currentY themselves. A null, empty or absent path is
         * skipped, and any loading error is logged rather than thrown, so a bad image doesn't stop
         * the report.
         */
        void drawImage(String imagePath, float x, float y, float width, float height) {
            try {
                if (imagePath == null || imagePath.isEmpty()) return;
                File imgFile = new File(imagePath);
                if (!imgFile.exists()) return;

                PDImageXObject img = PDImageXObject.createFromFile(imagePath, doc);
                contentStream.drawImage(img, x, y, width, height);
            } catch (Exception e) {
                log.error("Error drawing image: " + imagePath, e);
            }
        }

        /**
         * Two-column row 20 points high: first text at marginX + 5, second at marginX + 250, both
         * with baselines 5 above the lower line. Header rows get black lines and 11-point text,
         * others light grey lines and 10-point text. A null column leaves its cell blank, but both
         * lines are still drawn.
         */
        void drawTableRow(String col1, String col2, boolean isHeader) throws IOException {
            ensureSpace(20);
            float yTop = currentY;
            float yBottom = currentY - 20;

            // Table borders
            contentStream.setLineWidth(1);
            if (isHeader) {
                contentStream.setStrokingColor(0, 0, 0);
            } else {
                contentStream.setStrokingColor(200, 200, 200);
            }

            // Top line
            contentStream.moveTo(marginX, yTop);
            contentStream.lineTo(pageWidth - marginX, yTop);
            contentStream.stroke();

            // Text
            float fontSize = isHeader ? 11 : 10;

            if (col1 != null) {
                col1 = col1.replace("\r", "").replace("\n", " ");
                contentStream.beginText();
                contentStream.setFont(font, fontSize);
                contentStream.newLineAtOffset(marginX + 5, yBottom + 5);
                contentStream.showText(col1);
                contentStream.endText();
            }

            if (col2 != null) {
                col2 = col2.replace("\r", "").replace("\n", " ");
                contentStream.beginText();
                contentStream.setFont(font, fontSize);
                contentStream.newLineAtOffset(marginX + 250, yBottom + 5);
                contentStream.showText(col2);
                contentStream.endText();
            }

            // The cursor moves to the lower line, which the next row draws over as its own top
            // line.
            currentY = yBottom;

            // Bottom line
            contentStream.moveTo(marginX, currentY);
            contentStream.lineTo(pageWidth - marginX, currentY);
            contentStream.stroke();
        }
    }

    /**
     * Generates the PDF from a test plan
     *
     * @param testPlan the test plan
     * @param saveAsPDFA whether a PDF/A copy is written as well
     * @return true if the PDF was written
     */
    public static boolean createPDF(TestPlan testPlan, boolean saveAsPDFA) {
        if (testPlan == null) {
            return false;
        }
        // Any failure, including a missing bundle key, a font or image error or the PDF/A
        // conversion, ends in the catch below, which logs and returns false; the main file may
        // already be saved when the PDF/A step fails.
        try {
            initFormatters();
            ExportToPDFStep exportToPDFStep = findExportStep(testPlan);
            // Built from the export step's parameters and, for prefix and suffix, from values
            // entered in named text field steps; see generatePdfPath.
            String path = generatePdfPath(testPlan, exportToPDFStep);
            log.info("Creating PDF at path: {}", path);

            // try-with-resources closes the document after saving and also when an exception
            // leaves the block.
            try (PDDocument doc = new PDDocument()) {
                // A Type0 font loaded from a file is embedded as a subset and can show any glyph
                // the file has; the standard Helvetica fallback isn't embedded and only has its
                // built-in single-byte encoding.
                PDFont baseFont;
                File fontFile = new File(FONT_PATH);
                if (fontFile.exists()) {
                    baseFont = PDType0Font.load(doc, fontFile);
                } else {
                    File fallbackFontFile = new File("C:\\Windows\\Fonts\\arial.ttf");
                    if (fallbackFontFile.exists()) {
                        baseFont = PDType0Font.load(doc, fallbackFontFile);
                    } else {
                        baseFont = PDType1Font.HELVETICA;
                    }
                }

                // Portrait context; newPage must run before anything is drawn because it opens the
                // first content stream.
                PdfContext context = new PdfContext(doc, baseFont);
                context.newPage();

                // Empty when the export step has no such parameter, in which case addTitlePage
                // uses the default header image.
                String headerPath = getParameterValue(exportToPDFStep, "Header image", "");
                addTitlePage(context, testPlan, headerPath);
                addTestSteps(context, testPlan);

                // The last page's stream has to be closed before the numbering pass opens append
                // streams on the same pages.
                context.closeStream();

                // Add page numbers
                int totalPages = doc.getNumberOfPages();
                for (int i = 0; i < totalPages; i++) {
                    PDPage page = doc.getPage(i);
                    // Page number at bottom
                    try (PDPageContentStream cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
                        cs.beginText();
                        cs.setFont(baseFont, 10);
                        // A4 width is 595, page numbers at x=300 (portrait)
                        cs.newLineAtOffset(300, 20);
                        cs.showText((i + 1) + " / " + totalPages);
                        cs.endText();
                    }
                }

                // Writes to path and replaces any existing file there.
                doc.save(path);

                if (saveAsPDFA) {
                    log.info("Converting to PDF/A format");
                    // The copy's name comes from replacing every ".pdf" in the path with "_A.pdf",
                    // e.g. C:\out\a.pdf becomes C:\out\a_A.pdf.
                    convertToPDFA(path, path.replace(".pdf", "_A.pdf"));
                }
            }
            return true;
        } catch (Exception e) {
            log.error("Error while creating PDF", e);
            return false;
        }
    }

    /**
     * Builds a landscape summary of every device tested in the plan's current run: one row per
     * device run with serial number, date and overall result, and one column per printable step
     * with its value and OK/NOK. Results are read from the DAO instead of from the steps. Returns
     * false for a null plan, when no result matches, or on any error.
     */
    public static boolean createBatchPDF(TestPlan testPlan) {
        if (testPlan == null) {
            return false;
        }
        boolean saveAsPDFA = false;
        try {
            initFormatters();
            ExportToPDFStep exportToPDFStep = findExportStep(testPlan);
            String path = generatePdfPath(testPlan, exportToPDFStep);
            log.info("Creating Batch PDF at path: {}", path);

            // Get test results
            List<FinalDeviceTestResults> allResults = ST_Caplink.getTheDAOFactory().getTestResults();
            
            // Filter for current test plan and runID
            List<FinalDeviceTestResults> batchResults = allResults.stream()
                .filter(r -> r.getRunID() == testPlan.getRunID() 
                        && r.getTestStep() != null
                        && r.getTestStep().getTestplan() != null
                        && r.getTestStep().getTestplan().getPlan_id() == testPlan.getPlan_id())
                .collect(Collectors.toList());

            // Sort by result_id
            batchResults.sort(Comparator.comparingInt(FinalDeviceTestResults::getResult_id));

            // Group into device runs
            // A new run starts when the step index doesn't increase
            List<List<FinalDeviceTestResults>> deviceRuns = new ArrayList<>();
            List<FinalDeviceTestResults> currentRun = null;
            int lastStepIndex = -1;

            // With step indices 2, 5, 7, 2, 5 in that order, the second 2 is not above 7, so the
            // runs are [2, 5, 7] and [2, 5]. An equal index also starts a new run, so a step that
            // records twice in a row splits the run.
            for (FinalDeviceTestResults res : batchResults) {
                // indexOf finds the step through its equals; a result whose step isn't in the plan
                // is skipped and leaves lastStepIndex unchanged.
                int idx = testPlan.indexOf(res.getTestStep());
                if (idx == -1) continue; // Step not part of the plan

                if (currentRun == null || idx <= lastStepIndex) {
                    currentRun = new ArrayList<>();
                    deviceRuns.add(currentRun);
                }
                currentRun.add(res);
                lastStepIndex = idx;
            }
            
            // Nothing is written when no result of this run and plan is left after filtering.
            if (deviceRuns.isEmpty()) {
                log.warn("No device runs found for batch PDF export with runID: {}", testPlan.getRunID());
                return false;
            }

            try (PDDocument doc = new PDDocument()) {
                PDFont baseFont;
                File fontFile = new File(FONT_PATH);
                if (fontFile.exists()) {
                    baseFont = PDType0Font.load(doc, fontFile);
                } else {
                    File fallbackFontFile = new File("C:\\Windows\\Fonts\\arial.ttf");
                    if (fallbackFontFile.exists()) {
                        baseFont = PDType0Font.load(doc, fallbackFontFile);
                    } else {
                        baseFont = PDType1Font.HELVETICA;
                    }
                }

                PdfContext context = new PdfContext(doc, baseFont, true); // Landscape
                context.newPage();

                // Header Image
                String headerPath = getParameterValue(exportToPDFStep, "Header image", "");
                // An empty Header image parameter falls back to the default header file.
                if (headerPath.isEmpty()) headerPath = HEADER_IMAGE_FILE;
                
                // The image spans y 485 to 568 on the 595-high page; moving the cursor from 545 by
                // 70 and then 15 gives 460, just under it, and without an image the title starts
                // at 530.
                if (new File(headerPath).exists()) {
                    context.drawImage(headerPath, 50, context.pageHeight - 110, 500, 83);
                    context.currentY -= 70;
                }
                // Adjust starting Y to avoid overlap with the header
                context.currentY -= 15;

                // Title
                context.drawTitle(getBundle().getString("pdf.batch_report_title"));
                context.currentY -= 5; // Extra spacing
                
                // General Info
                context.drawText(getBundle().getString("pdf.testplan") + testPlan.getTestplanname(), 11, 0);
                context.drawText(getBundle().getString("pdf.date") + sdtF.format(new Date()), 11, 0);
                
                // Reads the currentUser session attribute; any failure, including an absent
                // attribute whose toString call throws, leaves "unknown".
                String tester = "unknown";
                try {
                    tester = SecurityUtils.getSubject().getSession().getAttribute("currentUser").toString();
                } catch (Exception e) {
                    log.warn("Could not get tester name from session: " + e.getMessage());
                }
                context.drawText(getBundle().getString("pdf.tester") + tester, 11, 0);
                context.currentY -= 15; // Spacing before table

                // Columns Setup
                List<TestStep> relevantSteps = testPlan.stream()
                        .filter(t -> (t instanceof DeviceTestStep || t instanceof InstructionStep)
                                && !IGNORED_TEST_STEPS_FOR_PDF.contains(t.getClass()))
                        .collect(Collectors.toList());

                // Step names are translated through the bundle of the view registered as
                // ParameterView, falling back to the step's own text.
                ResourceBundle translations = SceneFactorySingleton.getInstance().getView("ParameterView").getResourceBundle();

                // Table Header Logic
                String h_sn = getBundle().getString("pdf.serial_number");
                String h_time = getBundle().getString("pdf.timestamp");
                String h_res = getBundle().getString("pdf.overall_result");
                
                // Fixed widths 100, 110 and 70 leave 842 - 100 - 280 = 462 points for the steps;
                // with 6 steps each step column is 77 points wide. Step columns have no minimum
                // width, so many steps give columns narrower than their text.
                float w_sn = 100;
                float w_time = 110;
                float w_res = 70;
                float remainingWidth = context.pageWidth - (2 * context.marginX) - (w_sn + w_time + w_res);
                // With no steps the whole 462 is assigned, but no step column is drawn.
                float w_step = relevantSteps.isEmpty() ? remainingWidth : remainingWidth / relevantSteps.size();

                // Held as a Runnable so it can run again after each page break; Runnable can't
                // throw checked exceptions, so drawing errors are logged here and the table goes
                // on without a header row.
                Runnable drawHeaders = () -> {
                    try {
                        // Move down to start new page or continue if space
                        context.ensureSpace(25);
                        float yTop = context.currentY;
                        float yBottom = context.currentY - 25;
                        
                        context.contentStream.setLineWidth(1f);
                        context.contentStream.setStrokingColor(0, 0, 0);
                        // Top border
                        context.contentStream.moveTo(context.marginX, yTop);
                        context.contentStream.lineTo(context.pageWidth - context.marginX, yTop);
                        context.contentStream.stroke();

                        // x walks across the columns, advancing by each column's width after its
                        // text is placed.
                        float x = context.marginX;
                        
                        // Draw Headers
                        // SN
                        context.contentStream.beginText();
                        context.contentStream.setFont(baseFont, 10);
                        context.contentStream.newLineAtOffset(x + 5, yBottom + 7);
                        context.contentStream.showText(h_sn);
                        context.contentStream.endText();
                        x += w_sn;

                        // Time
                        context.contentStream.beginText();
                        context.contentStream.setFont(baseFont, 10);
                        context.contentStream.newLineAtOffset(x + 5, yBottom + 7);
                        context.contentStream.showText(h_time);
                        context.contentStream.endText();
                        x += w_time;

                        // Result
                        context.contentStream.beginText();
                        context.contentStream.setFont(baseFont, 10);
                        context.contentStream.newLineAtOffset(x + 5, yBottom + 7);
                        context.contentStream.showText(h_res);
                        context.contentStream.endText();
                        x += w_res;

                        // Steps
                        for (TestStep step : relevantSteps) {
                            String stepName = translations.containsKey(step.toString()) ? 
                                    translations.getString(step.toString()) : step.toString();
                            
                            // Truncate to fit.
                            if (stepName.length() > 18) {
                                // Names over 18 characters keep their first 15 plus three dots,
                                // exactly 18, so a 20-character name loses its last 5.
                                stepName = stepName.substring(0, 15) + "...";
                            }

                            context.contentStream.beginText();
                            context.contentStream.setFont(baseFont, 9);
                            context.contentStream.newLineAtOffset(x + 3, yBottom + 7);
                            context.contentStream.showText(stepName);
                            context.contentStream.endText();
                            x += w_step;
                        }

                        context.currentY = yBottom;
                        
                        // Bottom border of header
                        context.contentStream.moveTo(context.marginX, context.currentY);
                        context.contentStream.lineTo(context.pageWidth - context.marginX, context.currentY);
                        context.contentStream.stroke();

                    } catch (Exception e) {
                        log.error("Error drawing batch table headers", e);
                    }
                };

                // First header row right after the title block; later ones are drawn only after a
                // page break.
                drawHeaders.run();

                // Table Rows
                for (List<FinalDeviceTestResults> runResults : deviceRuns) {
                    // Start a new page with repeated headers when the row doesn't fit
                    if (context.currentY - 20 < context.marginY) {
                         // ensureSpace isn't used here because a page break must also repeat the
                         // header row.
                         context.newPage();
                         drawHeaders.run();
                    }

                    // Row Content
                    float x = context.marginX;
                    float yTop = context.currentY;
                    float yBottom = context.currentY - 20;

                    // Draw box/lines
                    context.contentStream.setLineWidth(1f);
                    context.contentStream.setStrokingColor(200, 200, 200);
                    context.contentStream.moveTo(context.marginX, yTop);
                    context.contentStream.lineTo(context.pageWidth - context.marginX, yTop);
                    context.contentStream.stroke();

                    // Get Data
                    String dut = runResults.stream()
                            .map(FinalDeviceTestResults::getDutID)
                            .filter(id -> id != null && !id.trim().isEmpty())
                            .findFirst()
                            .orElse("unknown");
                            
                    // Timestamp from first result
                    String time = "";
                    // Only the date of the first result is shown since sdtF has no time fields; a
                    // missing timestamp leaves the cell empty.
                    if (!runResults.isEmpty() && runResults.get(0).getTimestamp() != null) {
                        time = sdtF.format(runResults.get(0).getTimestamp());
                    }
                    
                    // A run is OK only when every one of its results passed; each run holds at
                    // least one result, so the empty case can't arise.
                    boolean overallOk = runResults.stream().allMatch(FinalDeviceTestResults::getResult);

                    // Write Columns
                    // SN
                    context.contentStream.beginText();
                    context.contentStream.setFont(baseFont, 9);
                    context.contentStream.newLineAtOffset(x + 5, yBottom + 5);
                    context.contentStream.showText(dut);
                    context.contentStream.endText();
                    x += w_sn;

                    // Time
                    context.contentStream.beginText();
                    context.contentStream.setFont(baseFont, 9);
                    context.contentStream.newLineAtOffset(x + 5, yBottom + 5);
                    context.contentStream.showText(time);
                    context.contentStream.endText();
                    x += w_time;

                    // Result
                    context.contentStream.beginText();
                    context.contentStream.setFont(baseFont, 9);
                    context.contentStream.newLineAtOffset(x + 5, yBottom + 5);
                    context.contentStream.showText(overallOk ? "OK" : "NOK");
                    context.contentStream.endText();
                    x += w_res;

                    // Steps
                    for (TestStep step : relevantSteps) {
                        // Matched by step id, taking the first if a step has several results in
                        // the run; a step with no result keeps "-".
                        FinalDeviceTestResults res = runResults.stream()
                                .filter(r -> r.getTestStep() != null && r.getTestStep().getStep_id() == step.getStep_id())
                                .findFirst()
                                .orElse(null);

                        String valStr = "-";
                        if (res != null) {
                             // Instruction steps carry no measured value, only their pass flag.
                             if (step instanceof InstructionStep) {
                                 valStr = res.getResult() ? "OK" : "NOK";
                             } else {
                                 // Same value formatting as addTestResultToTable
                                 double measValue = res.getMeasuredMaxVal();
                                 String evalMode = res.getEvaluationMode();
                                 if (evalMode != null && evalMode.equals("MIN")) measValue = res.getMeasuredMinVal();
                                 else if (evalMode != null && evalMode.equals("LAST")) measValue = res.getMeasuredLastVal();
                                 else if (evalMode != null && evalMode.equals("MAX")) measValue = res.getMeasuredMaxVal();
                                 else if (evalMode != null && !evalMode.isEmpty()) measValue = res.getMeasValue();
                                 
                                 // The cast holds because relevantSteps only contains
                                 // DeviceTestStep and InstructionStep objects and instructions
                                 // were handled above.
                                 DeviceTestStep dStep = (DeviceTestStep) step;
                                 Unit baseUnit = dStep.getVal1BaseUnit();
                                 // When the result has its own unit text, the number and that text
                                 // are joined, parsed as an Amount and converted into the step's
                                 // base unit before formatting, e.g. 470 nF becomes 4.7E-7 if the
                                 // base unit is farad.
                                 String sciString = scientificFormat.format(measValue);
                                 if (res.getUnitStr() != null && !res.getUnitStr().isEmpty()) {
                                     sciString = scientificFormat.format(Amount.valueOf(measValue + res.getUnitStr()).doubleValue(baseUnit));
                                 }
                                 // The exponent of the scientific string goes to UnitUtils with
                                 // the base unit to choose a prefixed unit; when none comes back
                                 // the unconverted measValue is printed with no unit text.
                                 Unit subUnit = UnitUtils.getSubUnit(baseUnit, UnitUtils.getExpFromDoubleString(sciString));
                                 
                                 String valFormatted = subUnit != null ? decimalFormat.format(UnitUtils.getSubUnitVal(sciString)) : decimalFormat.format(measValue);
                                 // Units containing the omega sign are printed with the letters
                                 // Ohm instead.
                                 String unitStr = subUnit != null ? subUnit.toString().replace("Ω", "Ohm") : "";
                                 String resultVal = valFormatted + " " + unitStr;

                                 // A zero or NaN reading is replaced by the step's text result
                                 // when one exists, so steps that report text still show
                                 // something.
                                 if ((measValue == 0d || Double.isNaN(measValue)) && res.getOtherResult() != null && !res.getOtherResult().isEmpty()) {
                                     resultVal = res.getOtherResult();
                                 }
                                 valStr = resultVal + " (" + (res.getResult() ? "OK" : "NOK") + ")";
                             }
                        }
                        
                        // Cells over 22 characters keep 19 plus three dots, 22 in total.
                        if (valStr.length() > 22) { // Rough truncation
                             valStr = valStr.substring(0, 19) + "...";
                        }
                        
                        context.contentStream.beginText();
                        context.contentStream.setFont(baseFont, 8);
                        context.contentStream.newLineAtOffset(x + 3, yBottom + 5);
                        context.contentStream.showText(valStr);
                        context.contentStream.endText();
                        
                        x += w_step;
                    }
                    
                    // The row's lower line becomes the cursor, and the next row's top line is
                    // drawn over it.
                    context.currentY = yBottom;
                    // Bottom row line
                    context.contentStream.moveTo(context.marginX, context.currentY);
                    context.contentStream.lineTo(context.pageWidth - context.marginX, context.currentY);
                    context.contentStream.stroke();
                }

                // The last stream must be closed before the numbering pass appends to the pages.
                context.closeStream();
                
                // Add page numbers
                int totalPages = doc.getNumberOfPages();
                for (int i = 0; i < totalPages; i++) {
                    PDPage page = doc.getPage(i);
                    // Page number at bottom center
                    try (PDPageContentStream cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
                        cs.beginText();
                        cs.setFont(baseFont, 10);
                        // Centred roughly: x = 842 / 2 - 20 = 401 on a landscape page.
                        cs.newLineAtOffset(context.pageWidth / 2 - 20, 20);
                        cs.showText((i + 1) + " / " + totalPages);
                        cs.endText();
                    }
                }

                doc.save(path);

                if (saveAsPDFA) {
                    log.info("Converting Batch to PDF/A format");
                    convertToPDFA(path, path.replace(".pdf", "_A.pdf"));
                }
            }
            return true;
        } catch (Exception e) {
            log.error("Error while creating Batch PDF", e);
            return false;
        }
    }

    /**
     * First ExportToPDFStep in the plan; without one a new default instance is returned, so the
     * parameter lookups below always get a non-null step.
     */
    private static ExportToPDFStep findExportStep(TestPlan testPlan) {
        return testPlan.stream()
                .filter(ExportToPDFStep.class::isInstance)
                .map(ExportToPDFStep.class::cast)
                .findFirst()
                .orElse(new ExportToPDFStep());
    }

    /**
     * Without a File Name, Export Path is taken as a whole file path and only the prefix is put in
     * front of its last segment. With a File Name, the result is the path, then a backslash,
     * prefix, name and suffix, then ".pdf".
     */
    private static String generatePdfPath(TestPlan testPlan, ExportToPDFStep exportStep) {
        String path = getParameterValue(exportStep, "Export Path", "");
        path = path.replace("®", "®");

        String fileName = getParameterValue(exportStep, "File Name", "");
        // Prefix and suffix parameters name a text input step whose entered value is used; "-"
        // means none, and the alternative names Prefix and Suffix are tried when the first lookup
        // gives the default.
        String prefixName = getParameterValue(exportStep, "File Name Prefix", "Prefix", "-");
        String suffixName = getParameterValue(exportStep, "File Name Suffix", "Suffix", "-");

        String prefix = getTextFieldStepValue(testPlan, prefixName);
        String suffix = getTextFieldStepValue(testPlan, suffixName);

        // E.g. path C:\out\report.pdf with prefix SN1 gives C:\out\SN1report.pdf; the suffix isn't
        // used in this branch.
        if (fileName.isEmpty()) {
            String sep = "\\";
            String[] parts = path.split(Pattern.quote(sep));
            // A path without backslashes is split on slashes instead and still rejoined with
            // backslashes, so C:/out/r.pdf with prefix SN1 becomes C:\out\SN1r.pdf.
            if (parts.length == 1) parts = path.split("/");
            parts[parts.length - 1] = prefix + parts[parts.length - 1];
            return String.join(sep, parts);
        } else {
            // E.g. path C:\out, prefix A, name rep and suffix B give C:\out\ArepB.pdf.
            return path + ("\\" + prefix).concat(fileName).concat(suffix) + ".pdf";
        }
    }

    /**
     * Returns the Value parameter of the first text field, generated text field or DUT id step
     * whose display text equals stepName and that has a result; "-" or no such step gives an empty
     * string.
     */
    private static String getTextFieldStepValue(TestPlan testPlan, String stepName) {
        if ("-".equals(stepName)) return "";
        return testPlan.stream()
                .filter(step -> (step instanceof TextFieldStep || step instanceof GeneratedTextFieldStep || step instanceof EnterDUTId)
                        && step.toString().equals(stepName))
                .filter(step -> step.getFinalTestResult() != null)
                .map(step -> getParameterValue(step, "Value", ""))
                .findFirst()
                .orElse("");
    }

    /**
     * Tries parameterName, and when that gives exactly defaultValue, either because the parameter
     * is absent or because its value equals the default, tries fallbackParameterName. defaultValue
     * must be a String at runtime for the casts; each caller in this class passes one.
     */
    private static <T> String getParameterValue(TestStep step, String parameterName, String fallbackParameterName, T defaultValue) {
        String value = getParameterValue(step, parameterName, (String) defaultValue);
        if (value.equals(defaultValue)) {
            return getParameterValue(step, fallbackParameterName, (String) defaultValue);
        }
        return value;
    }

    /**
     * Only text and list parameters yield a value; an absent parameter or any other parameter type
     * returns defaultValue.
     */
    private static <T> String getParameterValue(TestStep step, String parameterName, T defaultValue) {
        DeviceTestParameter param = getParameter(step, parameterName);
        if (param instanceof DeviceTestParameterText) {
            log.info("Found parameter {} with value {}", parameterName, ((DeviceTestParameterText) param).getTextValue());
            return ((DeviceTestParameterText) param).getTextValue();
        }
        if (param instanceof DeviceTestParameterList) {
            log.info("Found parameter {} with value {}", parameterName, ((DeviceTestParameterList) param).getChosenVal());
            return ((DeviceTestParameterList) param).getChosenVal();
        }
        return (String) defaultValue;
    }

    /**
     * Guava's tryFind returns the first parameter whose name matches, or null when none does; the
     * cast to T is unchecked.
     */
    private static <T extends DeviceTestParameter> T getParameter(TestStep step, String parameterName) {
        return (T) Iterables.tryFind(step.getTestParameters(), (o) -> parameterName.equals(o.getParameterName())).orNull();
    }

    /**
     * Looked up with the current locale on each call, so a language change applies to the next
     * report; getString on a key it lacks throws, which ends the export through the caller's
     * catch.
     */
    private static ResourceBundle getBundle() {
        Locale locale = ST_Caplink.getCurrentLocale();
        if (locale == null) {
            locale = Locale.getDefault();
        }
        return ResourceBundle.getBundle("com.telratec.st_caplink.MessagesBundle", locale);
    }

    /**
     * Fills the top of the first page with the header image, title, plan name, date, tester,
     * serial number, each entered text field and the overall result with its pass or fail image.
     */
    private static void addTitlePage(PdfContext ctx, TestPlan testPlan, String headerPath) throws IOException {
        String imagePath = headerPath.isEmpty() ? HEADER_IMAGE_FILE : headerPath;
        // The image is 500 x 83 at x 30, y 682 (842 - 160), reaching 765; lowering the cursor from
        // 742 by 110 and then 20 puts the title at 612, or at 722 when there is no image.
        if (new File(imagePath).exists()) {
            ctx.drawImage(imagePath, ctx.marginX - 20, ctx.pageHeight - 160, 500, 83);
            ctx.currentY -= 110;
        }
        ctx.currentY -= 20;

        ctx.drawTitle(getBundle().getString("pdf.report_title"));
        ctx.currentY -= 10; // Additional spacing

        ctx.drawText(getBundle().getString("pdf.testplan") + testPlan.getTestplanname(), 12, 0);
        ctx.drawText(getBundle().getString("pdf.date") + sdtF.format(new Date()), 12, 0);

        String tester = "unknown";
        try {
            tester = SecurityUtils.getSubject().getSession().getAttribute("currentUser").toString();
        } catch (Exception e) {
            log.warn("Could not get tester name from session: " + e.getMessage());
        }
        ctx.drawText(getBundle().getString("pdf.tester") + tester, 12, 0);

        String dutID = getDUTID(testPlan);
        // The serial-number line is left out when no relevant step recorded a DUT id.
        if (!dutID.isEmpty()) {
            ctx.drawText(getBundle().getString("pdf.serial_number") + dutID, 12, 0);
        }

        List<String> lines = getTextFieldToParagraphStrings(testPlan);
        for (String line : lines) {
            ctx.drawText(line, 12, 0);
        }

        boolean result = getFinalTestResult(testPlan);
        // Also OK when no relevant step has a result, because allMatch over an empty stream is
        // true.
        ctx.drawText(getBundle().getString("pdf.overall_result") + (result ? "OK" : "NOK"), 12, 0);

        String resultImg = result ? PASSED_IMAGE_FILE : FAILED_IMAGE_FILE;
        if (new File(resultImg).exists()) {
            // Placed at the fixed point 450, 580 on the current page, independent of the cursor.
            ctx.drawImage(resultImg, 450, 580, 75, 75);
        }
        ctx.currentY -= 30;
    }

    /**
     * First non-null DUT id among the relevant steps' results, in plan order; an empty id is
     * returned as is.
     */
    private static String getDUTID(TestPlan testPlan) {
        return getRelevantTestSteps(testPlan)
                .map(TestStep::getFinalTestResult)
                .filter(Objects::nonNull)
                .map(FinalDeviceTestResults::getDutID)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse("");
    }

    /**
     * One "name: value" line per text input step that ran; the Name parameter falls back to the
     * step's own text.
     */
    private static List<String> getTextFieldToParagraphStrings(TestPlan testPlan) {
        return getRelevantTestSteps(testPlan)
                .filter(step -> step.getFinalTestResult() != null)
                .filter(step -> step instanceof TextFieldStep || step instanceof GeneratedTextFieldStep || step instanceof EnterDUTId)
                .map(step -> {
                    String name = getParameterValue(step, "Name", step.toString());
                    String value = getParameterValue(step, "Value", "");
                    return name + ": " + value;
                })
                .collect(Collectors.toList());
    }

    /**
     * True only if every recorded result among the relevant steps passed; steps without a result
     * are ignored.
     */
    private static boolean getFinalTestResult(TestPlan testPlan) {
        return getRelevantTestSteps(testPlan)
                .map(TestStep::getFinalTestResult)
                .filter(Objects::nonNull)
                .allMatch(FinalDeviceTestResults::getResult);
    }

    /**
     * For each printable step after the last passing export step, draws a heading and a two-column
     * table of its parameters and result, using the same step-kind and ignore-list filter as the
     * batch table.
     */
    private static void addTestSteps(PdfContext ctx, TestPlan testPlan) throws IOException {
        ResourceBundle bundle = SceneFactorySingleton.getInstance().getView("ParameterView").getResourceBundle();
        List<TestStep> relevantSteps = getRelevantTestSteps(testPlan)
                .filter(t -> (t instanceof DeviceTestStep || t instanceof InstructionStep)
                        && !IGNORED_TEST_STEPS_FOR_PDF.contains(t.getClass()))
                .collect(Collectors.toList());

        for (TestStep testStep : relevantSteps) {
            String name = bundle.containsKey(testStep.toString()) ? bundle.getString(testStep.toString()) : testStep.toString();
            
            // Ensure heading and first row fit
            ctx.ensureSpace(80);
            ctx.drawHeading(name);
            ctx.drawTableRow(getBundle().getString("pdf.parameter"), getBundle().getString("pdf.value"), true);

            if (testStep instanceof InstructionStep) {
                addInstructionStepContent(ctx, testStep, bundle);
            } else {
                // The cast holds because the filter only lets DeviceTestStep and InstructionStep
                // through and instructions take the branch above.
                addDeviceTestStepContent(ctx, (DeviceTestStep) testStep, bundle);
            }
            // Gap before the next step's heading.
            ctx.currentY -= 15;
        }
    }

    /**
     * Shows the Instruction parameter and, when the step ran, OK or NOK; both labels come from the
     * ParameterView bundle, whose getString throws for a key it doesn't have.
     */
    private static void addInstructionStepContent(PdfContext ctx, TestStep testStep, ResourceBundle bundle) throws IOException {
        ctx.drawTableRow(bundle.getString("Instruction"), getParameterValue(testStep, "Instruction", ""), false);
        if (testStep.getFinalTestResult() != null) {
            ctx.drawTableRow(bundle.getString("Testresult"), testStep.getFinalTestResult().getResult() ? "OK" : "NOK", false);
        }
    }

    /**
     * One row per parameter in the step's own order, then the value and result rows only when the
     * step ran.
     */
    private static void addDeviceTestStepContent(PdfContext ctx, DeviceTestStep testStep, ResourceBundle bundle) throws IOException {
        for (DeviceTestParameter parameter : testStep.getTestParameters()) {
            addParameterToTable(ctx, parameter, bundle);
        }
        if (testStep.getFinalTestResult() != null) {
            addTestResultToTable(ctx, testStep, bundle);
        }
    }

    /**
     * Skips the Meas Setup Offset parameter. Names are translated when the bundle has them, and
     * values are formatted by type: text as is, booleans as ON/OFF, channel selects by their
     * high/low text, numbers with up to five decimals and their unit, lists by chosen entry; any
     * other type prints an empty value.
     */
    private static void addParameterToTable(PdfContext ctx, DeviceTestParameter parameter, ResourceBundle bundle) throws IOException {
        if (parameter.getParameterName().equals("Meas Setup Offset")) return;

        String paramName;
        // getString throws for keys the bundle lacks, so the catch falls back to the raw parameter
        // name.
        try {
            paramName = bundle.getString(parameter.getParameterName());
        } catch (Exception e) {
            paramName = parameter.getParameterName();
        }

        String value = "";
        if (parameter instanceof DeviceTestParameterText) {
            value = ((DeviceTestParameterText) parameter).getTextValue();
        } else if (parameter instanceof DeviceTestParameterBool) {
            value = ((DeviceTestParameterBool) parameter).isVal() ? "ON" : "OFF";
        } else if (parameter instanceof DeviceTestParameterChannelSelect) {
            value = ((DeviceTestParameterChannelSelect) parameter).getChannelStrHighLow();
        } else if (parameter instanceof DeviceTestParameterNumeric) {
            DeviceTestParameterNumeric numericParam = (DeviceTestParameterNumeric) parameter;
            String unitStr = numericParam.getSetUnit() != null ? numericParam.getSetUnit().toString().replace("Ω", "Ohm") : "";
            // E.g. a set value of 2.5 with unit V prints "2.5 V"; without a unit the text ends in
            // a space.
            value = decimalFormat.format(numericParam.getSetValResolution()) + " " + unitStr;
        } else if (parameter instanceof DeviceTestParameterList) {
            value = ((DeviceTestParameterList) parameter).getChosenVal();
        }

        ctx.drawTableRow(paramName, value, false);
    }

    /**
     * Same value steps as the batch cells: pick the stored value by evaluation mode, convert into
     * the step's base unit when the result has its own unit text, express it with a prefixed unit,
     * and use the text result for a zero or NaN reading. Adds a Testvalue row and a Testresult
     * row.
     */
    private static void addTestResultToTable(PdfContext ctx, DeviceTestStep testStep, ResourceBundle bundle) throws IOException {
        String testValueText = bundle.getString("Testvalue");
        double measValue = testStep.getFinalTestResult().getMeasuredMaxVal();
        String evalMode = testStep.getFinalTestResult().getEvaluationMode();
        if (evalMode != null && evalMode.equals("MIN")) measValue = testStep.getFinalTestResult().getMeasuredMinVal();
        else if (evalMode != null && evalMode.equals("LAST")) measValue = testStep.getFinalTestResult().getMeasuredLastVal();
        else if (evalMode != null && evalMode.equals("MAX")) measValue = testStep.getFinalTestResult().getMeasuredMaxVal();
        else if (evalMode != null && !evalMode.isEmpty()) measValue = testStep.getFinalTestResult().getMeasValue();

        Unit baseUnit = testStep.getVal1BaseUnit();
        String valueString = scientificFormat.format(measValue);
        if (testStep.getFinalTestResult().getUnitStr() != null && !testStep.getFinalTestResult().getUnitStr().isEmpty()) {
            valueString = scientificFormat.format(Amount.valueOf(measValue + testStep.getFinalTestResult().getUnitStr()).doubleValue(baseUnit));
        }
        // When UnitUtils returns no prefixed unit, the raw measValue is printed and the unit text
        // stays empty.
        Unit subUnit = UnitUtils.getSubUnit(baseUnit, UnitUtils.getExpFromDoubleString(valueString));
        String valueStr = subUnit != null ? decimalFormat.format(UnitUtils.getSubUnitVal(valueString)) : decimalFormat.format(measValue);
        String unitStr = subUnit != null ? subUnit.toString().replace("Ω", "Ohm") : "";
        String testValue = valueStr + " " + unitStr;

        // The check uses the selected reading before unit conversion, so only a stored zero or NaN
        // brings in the text result.
        if ((measValue == 0d || Double.isNaN(measValue)) && testStep.getFinalTestResult().getOtherResult() != null && !testStep.getFinalTestResult().getOtherResult().isEmpty()) {
            testValue = testStep.getFinalTestResult().getOtherResult();
        }

        ctx.drawTableRow(testValueText, testValue, false);
        ctx.drawTableRow(bundle.getString("Testresult"), testStep.getFinalTestResult().getResult() ? "OK" : "NOK", false);
    }

    /**
     * Returns the steps after the last ExportToPDFStep whose result passed, or the whole plan when
     * none has; e.g. for [A, Export passed, B, Export without result, C] the stream is [B, Export,
     * C], since only a passed export moves the start.
     */
    private static Stream<TestStep> getRelevantTestSteps(TestPlan testPlan) {
        int stepIndex = -1;
        for (int i = 0; i < testPlan.size(); i++) {
            TestStep step = testPlan.get(i);
            if (step instanceof ExportToPDFStep
                    && step.getFinalTestResult() != null
                    && step.getFinalTestResult().getResult()) {
                stepIndex = i;
            }
        }
        return testPlan.subList(stepIndex + 1, testPlan.size()).stream();
    }

    /**
     * Converts PDF to PDF/A format
     */
    public static void convertToPDFA(String inputPath, String outputPath) throws IOException, ParserConfigurationException, TransformerException {
        // Works on the saved file: loads it, applies the additions in order, writes outputPath and
        // validates that copy, leaving the input file unchanged. Errors from loading, from the
        // font and colour profile files and from building metadata propagate to the caller.
        try (PDDocument document = PDDocument.load(new File(inputPath))) {
            // Add color profile
            addColorProfile(document);
            // Embed font
            addFont(document, FONT_PATH);
            // Add structure tree root
            addStructureTreeRoot(document);
            // Add mark info
            addMarkInfo(document);
            // Add metadata
            addMetadata(document);
            // Save document
            document.save(outputPath);
            // Validate PDF/A
            validatePdf(outputPath);
        }
    }

    /**
     * The profile file is read while the output intent is built, so it can be closed right after;
     * the intent describes the page colours as sRGB.
     */
    private static void addColorProfile(PDDocument document) throws IOException {
        try (InputStream colorProfile = new FileInputStream(COLOR_PROFILE_PATH)) {
            PDOutputIntent outputIntent = new PDOutputIntent(document, colorProfile);
            outputIntent.setInfo("sRGB IEC61966-2.1");
            outputIntent.setOutputCondition("sRGB IEC61966-2.1");
            outputIntent.setOutputConditionIdentifier("sRGB IEC61966-2.1");
            outputIntent.setRegistryName("http://www.color.org");
            document.getDocumentCatalog().addOutputIntent(outputIntent);
        }
    }

    /**
     * Loads the full font file without subsetting and registers it under every font name in each
     * page's resources, so all existing text refers to this one font.
     */
    private static void addFont(PDDocument document, String fontPath) throws IOException {
        // Load and embed the font
        PDType0Font font = PDType0Font.load(document, new FileInputStream(fontPath), false);
        // Ensure all pages use this font
        document.getDocumentCatalog().getPages().forEach(page -> {
            page.getResources().getFontNames().forEach(fontName -> {
                page.getResources().put(fontName, font);
            });
        });
        // Embed the font descriptor
        PDFontDescriptor fontDescriptor = font.getFontDescriptor();
        // Puts the raw font file in the descriptor as a TrueType program and clears the other two
        // slots, so only one font program is referenced.
        try (FileInputStream fontFile = new FileInputStream(fontPath)) {
            PDStream pdStream = new PDStream(document, fontFile);
            fontDescriptor.setFontFile(null); // For Type 1 fonts
            fontDescriptor.setFontFile2(pdStream); // For TrueType fonts
            fontDescriptor.setFontFile3(null); // For OpenType fonts
        }
        // Create and add ToUnicode CMap
        COSStream toUnicodeStream = document.getDocument().createCOSStream();
        // Closing the writer at the end of this block flushes and finishes the compressed stream
        // before it can be attached.
        try (OutputStreamWriter writer = new OutputStreamWriter(
                toUnicodeStream.createOutputStream(COSName.FLATE_DECODE),
                StandardCharsets.US_ASCII)) {

            writer.write("/CIDInit /ProcSet findresource begin\n");
            writer.write("12 dict begin\n");
            writer.write("begincmap\n");
            writer.write("/CIDSystemInfo << /Registry (Adobe) /Ordering (Identity) /Supplement 0 >> def\n");
            writer.write("/CMapName /Adobe-Identity-UCS def\n");
            writer.write("/CMapType 2 def\n");
            writer.write("1 begincodespacerange\n");
            writer.write("<0000> <FFFF>\n");
            writer.write("endcodespacerange\n");
            writer.write("1 beginbfrange\n");
            writer.write("<0000> <FFFF> <0000>\n");
            writer.write("endbfrange\n");
            writer.write("endcmap\n");
            writer.write("CMapName currentdict /CMap defineresource pop\n");
            writer.write("end\n");
            writer.write("end\n");
        }
        // The font loaded above already maps its glyphs to Unicode; only a font without such a map
        // gets this one.
        if (font.getCOSObject().getDictionaryObject(COSName.TO_UNICODE) == null) {
            font.getCOSObject().setItem(COSName.TO_UNICODE, toUnicodeStream);
        }
    }

    /**
     * Minimal tagging: a structure tree with a single Document element that has no kids or content
     * references.
     */
    private static void addStructureTreeRoot(PDDocument document) {
        PDStructureTreeRoot structureTreeRoot = new PDStructureTreeRoot();
        document.getDocumentCatalog().setStructureTreeRoot(structureTreeRoot);
        // Add basic structure elements
        PDStructureElement documentElement = new PDStructureElement("Document", structureTreeRoot);
        structureTreeRoot.appendKid(documentElement);
    }

    /**
     * Sets the Marked flag in the catalog to declare the document as tagged.
     */
    private static void addMarkInfo(PDDocument document) {
        PDMarkInfo markInfo = new PDMarkInfo();
        markInfo.setMarked(true);
        document.getDocumentCatalog().setMarkInfo(markInfo);
    }

    /**
     * Fills the document information dictionary, then builds an XMP packet with the same title,
     * author, subject, keywords, producer and dates plus the PDF/A identification part 2,
     * conformance A, serialises it and stores it as the catalog's metadata stream.
     */
    private static void addMetadata(PDDocument document) throws ParserConfigurationException, TransformerException, IOException {
        // Set document information
        PDDocumentInformation info = document.getDocumentInformation();
        info.setTitle("Test Plan Report");
        info.setAuthor("Your Name");
        info.setSubject("Test Plan Report");
        info.setKeywords("test, plan, report");
        info.setProducer("Your Application");
        // Creation and modification dates both take the current time.
        info.setCreationDate(Calendar.getInstance());
        info.setModificationDate(Calendar.getInstance());
        // Create proper XMP metadata
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = builderFactory.newDocumentBuilder();
        Document doc = builder.newDocument();
        // Add XMP metadata elements
        doc.appendChild(doc.createProcessingInstruction("xpacket", "begin=\"\" id=\"W5M0MpCehiHzreSzNTczkc9d\""));
        Element xmpmeta = doc.createElement("x:xmpmeta");
        xmpmeta.setAttribute("xmlns:x", "adobe:ns:meta/");
        xmpmeta.setAttribute("x:xmptk", "Adobe XMP Core 5.4-c006 80.159825, 2016/09/14-01:09:01        ");
        doc.appendChild(xmpmeta);
        Element rdf = doc.createElement("rdf:RDF");
        rdf.setAttribute("xmlns:rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
        xmpmeta.appendChild(rdf);
        Element description = doc.createElement("rdf:Description");
        // An empty rdf:about means the description applies to the document that holds the packet.
        description.setAttribute("rdf:about", "");
        description.setAttribute("xmlns:xmp", "http://ns.adobe.com/xap/1.0/");
        description.setAttribute("xmlns:pdf", "http://ns.adobe.com/pdf/1.3/");
        description.setAttribute("xmlns:dc", "http://purl.org/dc/elements/1.1/");
        description.setAttribute("xmlns:pdfaid", "http://www.aiim.org/pdfa/ns/id/");
        rdf.appendChild(description);
        // Add PDF/A identification
        Element pdfaid = doc.createElement("pdfaid:part");
        pdfaid.setTextContent("2");
        description.appendChild(pdfaid);
        Element conformance = doc.createElement("pdfaid:conformance");
        conformance.setTextContent("A");
        description.appendChild(conformance);
        // Add document information
        Element title = doc.createElement("dc:title");
        Element titleAlt = doc.createElement("rdf:Alt");
        Element titleLi = doc.createElement("rdf:li");
        titleLi.setAttribute("xml:lang", "x-default");
        titleLi.setTextContent(info.getTitle());
        titleAlt.appendChild(titleLi);
        title.appendChild(titleAlt);
        description.appendChild(title);
        Element creator = doc.createElement("dc:creator");
        Element creatorSeq = doc.createElement("rdf:Seq");
        Element creatorLi = doc.createElement("rdf:li");
        creatorLi.setTextContent(info.getAuthor());
        creatorSeq.appendChild(creatorLi);
        creator.appendChild(creatorSeq);
        description.appendChild(creator);
        Element subject = doc.createElement("dc:description");
        Element subjectAlt = doc.createElement("rdf:Alt");
        Element subjectLi = doc.createElement("rdf:li");
        subjectLi.setAttribute("xml:lang", "x-default");
        subjectLi.setTextContent(info.getSubject());
        subjectAlt.appendChild(subjectLi);
        subject.appendChild(subjectAlt);
        description.appendChild(subject);
        Element keywords = doc.createElement("pdf:Keywords");
        keywords.setTextContent(info.getKeywords());
        description.appendChild(keywords);
        Element producer = doc.createElement("pdf:Producer");
        producer.setTextContent(info.getProducer());
        description.appendChild(producer);
        Element creationDate = doc.createElement("xmp:CreateDate");
        // Dates are written in XML Schema dateTime form, as the XMP date fields expect.
        creationDate.setTextContent(DatatypeConverter.printDateTime(info.getCreationDate()));
        description.appendChild(creationDate);
        Element modificationDate = doc.createElement("xmp:ModifyDate");
        modificationDate.setTextContent(DatatypeConverter.printDateTime(info.getModificationDate()));
        description.appendChild(modificationDate);
        // Add final processing instruction
        doc.appendChild(doc.createProcessingInstruction("xpacket", "end=\"w\""));
        // Convert to string and import into PDF
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // A default Transformer copies the DOM unchanged into bytes.
        TransformerFactory.newInstance().newTransformer().transform(
                new DOMSource(doc),
                new StreamResult(baos));
        PDMetadata metadata = new PDMetadata(document);
        metadata.importXMPMetadata(baos.toByteArray());
        document.getDocumentCatalog().setMetadata(metadata);
    }

    /**
     * Runs the PDFBox preflight validator on the written file against the PDF/A-1b profile and
     * logs each error code with its details; neither a failed check nor an exception reaches the
     * caller.
     */
    private static void validatePdf(String outputPath) throws IOException {
        try {
            PreflightParser parser = new PreflightParser(outputPath);
            parser.parse(Format.PDF_A1B);
            try (PreflightDocument document = parser.getPreflightDocument()) {
                document.validate();
                ValidationResult result = document.getResult();

                if (result.isValid()) {
                    log.info("PDF/A validation successful!");
                } else {
                    log.warn("PDF/A validation failed:");
                    result.getErrorsList().forEach(error -> {
                        log.warn("- {}: {}", error.getErrorCode(), error.getDetails());
                    });
                }
            }
        } catch (Exception e) {
            log.error("Error during PDF validation", e);
        }
    }
}
