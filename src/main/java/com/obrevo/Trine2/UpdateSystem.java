package com.obrevo.Trine2;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdateSystem {
	public static class UpdateException extends Exception {
		private static final long serialVersionUID = 4213570129846512765L;
		public UpdateException(String msg) {
			super(msg);
		}
	}
	
	public static class Result {
		public HashMap<String, String> info = new HashMap<String, String>();
		public List<String> mirrors = new ArrayList<String>();
	}
	
	protected String url;
	protected String gameName;
	protected int programVersion;
	protected boolean firstStart;
	
	public UpdateSystem(String url, String gameName, int programVersion, boolean firstStart) {
		this.url = url;
		this.gameName = gameName;
		this.programVersion = programVersion;
		this.firstStart = firstStart;
	}
	
	/**
	 * Returns null when the server can't be reached, answers an HTTP error or a body that isn't XML.
	 */
	public Result queryUpdateInfo(String gameName, String platform, String arch) throws UpdateException {
		if (!this.gameName.equals(gameName))
			throw new UpdateException(LocaleManager.translate("query_invalid_update_system"));
		
		Document doc;
		HttpURLConnection connection = null;
		try {
			String query = "?game=" + URLEncoder.encode(gameName, "UTF-8") + "&platform=" + URLEncoder.encode(platform, "UTF-8")
					+ "&arch=" + URLEncoder.encode(arch, "UTF-8") + "&version=" + programVersion + "&first=" + firstStart;
			connection = (HttpURLConnection)new URL(url + query).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(15000);
			if (connection.getResponseCode() >= 400)
				return null;
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(connection.getInputStream());
		} catch(Exception e) {
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		
		Element root = doc.getDocumentElement();
		if (!root.getTagName().equals("update"))
			throw new UpdateException(LocaleManager.translate("invalid_root_xml_1") + root.getTagName()
					+ LocaleManager.translate("invalid_root_xml_2"));
		
		Result result = new Result();
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element)children.item(i);
				if (e.getTagName().equals("mirror"))
					result.mirrors.add(e.getTextContent().trim());
				else
					result.info.put(e.getTagName(), e.getTextContent().trim());
			}
		}
		return result;
	}
}
