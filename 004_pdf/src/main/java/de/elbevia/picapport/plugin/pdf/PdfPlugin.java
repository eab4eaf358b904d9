/*
 * Renders the first page of a PDF to a JPEG at a configurable DPI using PDFBox, and copies the
 * document information fields into the caller's XMP metadata object. init must run first, because
 * it stores the logger that every later step uses and reads the resolution from the plug-in
 * properties. createJpegFile then hands each file to createImageFromPdf. That method writes a
 * temporary page image and renames it onto the destination. Encrypted or unreadable PDFs get a
 * placeholder JPEG bundled on the classpath instead.
 */
package de.elbevia.picapport.plugin.pdf;

import com.adobe.xmp.XMPException;

import de.elbevia.imageutils.CcXMPMetaData;
import de.elbevia.picapport.plugins.IPicApportPlugInLogger;
import de.elbevia.picapport.plugins.otherformats.IOtherFileFormat;
import de.elbevia.picapport.plugins.otherformats.OtherFormatsDescriptor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.util.PDFImageWriter;

public class PdfPlugin implements IOtherFileFormat {

	private final static String cCONFIG_KEY_PDF_DPI_RESOLUTION = "pdf.resolution";
	private final static String cLOCATION_IN_JAR = "de/elbevia/picapport/plugin/pdf/images/";

	/**
	 * DPI used when the config has no valid "pdf.resolution" entry.
	 */
	private int m_iRes = 96;

	private IPicApportPlugInLogger m_logger;

	public PdfPlugin() {
		super();
	}

	@Override
	public List<OtherFormatsDescriptor> init(	File f_PlugInDefDirectory,
												Properties plugInConfigProperties,
												IPicApportPlugInLogger logger) {
		this.m_logger = logger;
		// apply config
		if (plugInConfigProperties != null) {
			String sRes = plugInConfigProperties.getProperty(cCONFIG_KEY_PDF_DPI_RESOLUTION);
			this.setResolutionFromString(sRes);
		}
		// One descriptor registers the ".pdf" extension with its MIME type and passes the config
		// properties through unchanged.
		return Arrays.asList(new OtherFormatsDescriptor[] {
				new OtherFormatsDescriptor(
											".pdf",
											"application/pdf",
											true,
											"PicApport PDF plugin",
											"(c) 2015 Sample Vendor Ltd",
											"1.0",
											plugInConfigProperties)
		});
	}

	@Override
	public CcXMPMetaData createJpegFile(	File fFileToConvert,
											File f_JPEGFileDestination,
											CcXMPMetaData metaData) throws Exception {
		this.createImageFromPdf(fFileToConvert, f_JPEGFileDestination, metaData);
		// The same object is returned after being filled in place; it stays null if null was
		// passed.
		return metaData;
	}

	private void setResolutionFromString(String sRes) {
		int iRes = this.m_iRes;
		if (sRes != null) {
			try {
				int iParsed = Integer.parseInt(sRes);
				if (iParsed > 0) {
					// Positive values are clamped to 72..600: "1200" gives 600, "50" gives 72.
					// "0", "-5" and non-numeric text keep the current value.
					iRes = Math.max(72, Math.min(600, iParsed));
				}
			} catch (Exception e) {
				// invalid value, keep the current resolution
			}
		}
		this.m_iRes = iRes;
		// Needs m_logger, which is why init assigns it before applying the config.
		this.m_logger.logInfoMessage("PDF-Resolution set to " + this.m_iRes);

	}

	private void copyDummySubstitute(File f_JPEGFileDestination, String sDummyFileName) throws Exception {
		try (
				InputStream in = PdfPlugin.class.getClassLoader().getResourceAsStream(cLOCATION_IN_JAR + sDummyFileName);) {
			Files.copy(	in,
						f_JPEGFileDestination.toPath(),
						StandardCopyOption.REPLACE_EXISTING);

		}
	}

	/**
	 * get the image for the first page
	 * 
	 * @param pdfFile
	 *            The PDF to load
	 * @throws Exception
	 *             If there is an error writing the data.
	 */
	private void createImageFromPdf(File pdfFile, File f_JPEGFileDestination, CcXMPMetaData metaData) throws Exception {
		int iFirstPage = 1;
		int iLastPage = 1;
		String imageFormat = "jpg";
		String password = "";
		PDDocument document = null;
		try {
			document = PDDocument.load(pdfFile);
			// Encrypted documents get the placeholder only, so their metadata is never read.
			if (document.isEncrypted()) {
				this.copyDummySubstitute(	f_JPEGFileDestination,
											"PDF-Encrypted.jpg");
			} else {
				// For "/out/a.jpg" the base is "/out/a." and the temporary file becomes
				// "/out/a.1.jpg", with the page number appended.
				String sTmpFileNameBase = cutExtension(f_JPEGFileDestination.getAbsolutePath());
				File tmpTargetFile = new File(sTmpFileNameBase + iFirstPage + ".jpg");
				PDFImageWriter pdfimg = new PDFImageWriter();
				// Writes only page 1 as RGB JPEG at m_iRes DPI, named from the base prefix.
				if (!pdfimg.writeImage(	document,
										imageFormat,
										password,
										iFirstPage,
										iLastPage,
										sTmpFileNameBase,
										BufferedImage.TYPE_INT_RGB,
										this.m_iRes)) {
					this.m_logger.logErrorMessage("PDFImageWriter.writeImage was not successful. Dummy substitute created.");
					tmpTargetFile.delete();
					this.copyDummySubstitute(	f_JPEGFileDestination,
												"PDF-Corrupted.jpg");
				} else {
					// The old destination is removed first so the rename can take its name.
					f_JPEGFileDestination.delete();
					tmpTargetFile.renameTo(f_JPEGFileDestination);
				}
				if (metaData != null) {
					// A bad info entry leaves the metadata partial but keeps the page image
					try {
						this.parseMetaData(document, metaData);
					} catch (Exception e) {
						this.m_logger.logErrorMessage("Unexpected Exception in parseMetaData: " + e.getLocalizedMessage());
					}
				}
			}
		} catch (Exception e) {
			// Any failure ends in the corrupted placeholder and is not rethrown, so metaData may come
			// back partly filled.
			this.m_logger.logErrorMessage("Unecpected Exception in createImageFromPdf: " + e.getLocalizedMessage());
			this.copyDummySubstitute(	f_JPEGFileDestination,
										"PDF-Corrupted.jpg");
		} finally {
			// Closes the document on every path, including after the placeholder copy.
			if (document != null) {
				document.close();
			}
		}
	}

	private String cutExtension(String s) {
		// Drops the last three characters whatever they are, so a three-letter extension like
		// "jpg" is assumed.
		return s.substring(	0,
							s.length() - 3);
	}

	private void parseMetaData(PDDocument doc, CcXMPMetaData metaData) throws IOException, XMPException {
		PDDocumentInformation info = doc.getDocumentInformation();

		// Each field overwrites the metadata only when the PDF actually has it.
		if (info.getCreationDate() != null) {
			metaData.setCreationDate(info.getCreationDate());
		}

		// creator
		// this is the name of the application that creates the PDF
		// author this is the name of the person who created it
		String sAuthor = info.getAuthor();
		String sCreator = info.getCreator();
		// Creator and author are joined as "App, Writer". If only one is present, that one is used
		// alone.
		if (sCreator != null || sAuthor != null) {
			StringBuffer creator = new StringBuffer();
			if (sCreator != null) {
				creator.append(sCreator);
			}
			if (sAuthor != null) {
				if (creator.length() > 0) {
					creator.append(", ");
				}
				creator.append(sAuthor);
			}
			metaData.setCreator(creator.toString());
		}

		// title
		if (info.getTitle() != null) {
			metaData.setTitle(info.getTitle());
		}

		// keywords are used as "subject" terms in PicApport
		if (info.getKeywords() != null) {
			String sKeywordString = info.getKeywords();
			// Splits on any single semicolon, comma or space. "a; b" yields "a", "", "b", and the
			// empty piece is skipped below.
			String[] keywords = sKeywordString.split("[;, ]");
			for (int i = 0; i < keywords.length; i++) {
				if (keywords[i].length() > 0) {
					metaData.addSubject(keywords[i]);
				}
			}
		}

		// the PDF subject becomes the description
		if (info.getSubject() != null) {
			metaData.setDescription(info.getSubject());
		}
	}
}
