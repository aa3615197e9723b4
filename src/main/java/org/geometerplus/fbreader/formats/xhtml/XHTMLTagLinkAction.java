/*
 * Handles an XHTML link tag at its start. Only rel "stylesheet" with type exactly "text/css" and a
 * non-null href goes further; any missing attribute ends the handling silently. The href is
 * decoded from HTML references and prefixed with the reader's myPathPrefix to form a path, and
 * that file is read in full. Nothing happens at the closing tag.
 */
package org.geometerplus.fbreader.formats.xhtml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.geometerplus.fbreader.formats.util.MiscUtil;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.xml.ZLStringMap;

class XHTMLTagLinkAction extends XHTMLTagAction
{
    @Override
    protected void doAtStart(XHTMLReader reader, ZLStringMap xmlattributes)
    {
        String ref = xmlattributes.getValue("rel");
        if (ref == null)
        {
            return;
        }
        if ("stylesheet".equals(ref))
        {
            String type = xmlattributes.getValue("type");
            if (type == null)
            {
                return;
            }
            if (type.equals("text/css"))
            {
                String href = xmlattributes.getValue("href");
                if (href == null)
                {
                    return;
                }
                try
                {
                    // The href is relative to the reader's path prefix: prefix "OEBPS/" and href
                    // "styles/main.css" give "OEBPS/styles/main.css".
                    ZLFile file = ZLFile.createFileByPath(reader.myPathPrefix + MiscUtil.decodeHtmlReference(href));
                    InputStream fs = file != null ? file.getInputStream() : null;
                    if (fs != null)
                    {
                        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int len;
                        // Reads in 1024-byte chunks until read returns -1 at the end of the
                        // stream.
                        while ((len = fs.read(buffer)) != -1)
                        {
                            arrayOutputStream.write(buffer, 0, len);
                        }

                        arrayOutputStream.toByteArray();
                        arrayOutputStream.flush();
                        fs.close();
                    }
                } catch (IOException ex)
                {
                    // I/O errors are printed and swallowed, so a bad stylesheet does not stop
                    // parsing.
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void doAtEnd(XHTMLReader reader)
    {
    }
}
