package com.amintech.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.school.SpreadsheetWriter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

// The app's own xlsx writer and reader (the batch lookup and every export and import after it).
public class SpreadsheetTest {

    // What writeRows writes, readRows reads back cell for cell: Arabic text, leading zeros, a long
    // national ID, markup characters, empty cells inside and at the end of a row, an empty row.
    @Test
    public void writtenRowsReadBack() {
        List<List<String>> rows = new ArrayList<>();
        rows.add(Arrays.asList("تقرير البحث المجمع عن الأرقام القومية", "ExampleSoft"));
        rows.add(Arrays.asList("الرقم القومي", "", "كود <الطالب> & \"الفصل\"", ""));
        rows.add(Arrays.asList("30101011234567", "0042", " مسافة "));
        rows.add(new ArrayList<>());
        rows.add(Arrays.asList("آخر صف"));
        byte[] xlsx = SpreadsheetWriter.writeRows(rows);
        assertEquals(rows, SpreadsheetWriter.readRows(xlsx));
    }

    // A sheet written by another program: shared strings, numbers (one in E notation), gaps between
    // cells and rows; and a part nested deeper than XmlDepthHandler allows is refused.
    @Test
    public void readsOtherWritersAndKeepsTheLimits() throws Exception {
        String shared = "<sst xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><si><t>الاسم</t></si>"
                + "<si><r><t>أحمد </t></r><r><t>علي</t></r><rPh><t>x</t></rPh></si></sst>";
        String sheet = "<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><sheetData>"
                + "<row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"C1\"><v>2.9501011234567E13</v></c></row>"
                + "<row r=\"3\"><c r=\"B3\" t=\"s\"><v>1</v></c><c r=\"C3\"><v>12.0</v></c></row></sheetData></worksheet>";
        List<List<String>> read = SpreadsheetWriter.readRows(zip("xl/sharedStrings.xml", shared, "xl/worksheets/sheet1.xml", sheet));
        assertEquals(Arrays.asList(Arrays.asList("الاسم", "", "29501011234567"), Arrays.asList(),
                Arrays.asList("", "أحمد علي", "12")), read);

        StringBuilder deep = new StringBuilder("<worksheet><sheetData><row><c t=\"inlineStr\"><is>");
        for (int i = 0; i < 12; i++) deep.append("<r>");
        for (int i = 0; i < 12; i++) deep.append("</r>");
        deep.append("</is></c></row></sheetData></worksheet>");
        try {
            SpreadsheetWriter.readRows(zip("xl/worksheets/sheet1.xml", deep.toString()));
            throw new AssertionError("accepted");
        } catch (IllegalArgumentException refused) {
            assertTrue(refused.getMessage().contains("Excel"));
        }
    }

    static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }
}
