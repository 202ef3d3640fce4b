/*
 * Parses an input stream into a DOM Document using a default DocumentBuilderFactory and closes the
 * stream afterwards. Parser setup errors and XML errors are turned into IOException, with the
 * original error kept as the cause.
 */
package net.landenia;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * XMLの読み込み
 */
public class XmlUtil {

	/**
	 * XMLを読み込んでDOMを返す
	 *
	 * @param in XMLの入力（読み込み後に閉じる）
	 * @return 読み込んだドキュメント
	 * @throws IOException 読み込めない、またはXMLとして不正な場合
	 */
	public static Document parseFile(InputStream in) throws IOException {
		try (InputStream input = in) {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input);
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException(e);
		}
	}
}
