/*
 * Represents one file entry as attributes of an XML element. The element constructor reads Path,
 * Size, HASH, LastWriteTime and Dynamic, and saveToXml writes them back. Dates are converted with
 * Glb's string helpers.
 */
package com.NorveRix;

import java.util.Date;

import org.w3c.dom.Element;

public class ShellFile
{
	public String Path;
	int  Size;
	public String HASH;
	public Date LastWriteTime;
	boolean Dynamic;

	ShellFile() {}
	
	ShellFile(Element xel)
	{
		// A non-File element leaves every field at its default: null, 0 or false.
		if (xel.getNodeName().compareToIgnoreCase("File") != 0) return;
		Path = xel.getAttribute("Path");
		// A missing or non-numeric Size makes Integer.valueOf throw NumberFormatException.
		Size = Integer.valueOf(xel.getAttribute("Size"));
		if (xel.hasAttribute("HASH")) HASH = xel.getAttribute("HASH");
		LastWriteTime = Glb.StringToDate(xel.getAttribute("LastWriteTime"));
		Dynamic = Boolean.parseBoolean(xel.getAttribute("Dynamic"));
	}

	void saveToXml(Element xel)
	{
		xel.setAttribute("Path", Path);
		xel.setAttribute("Size", Integer.valueOf(Size).toString());
		// HASH is optional in both directions; it is written only when set.
		if (HASH != null) xel.setAttribute("HASH", HASH);
		xel.setAttribute("LastWriteTime", Glb.DateToString(LastWriteTime));
		xel.setAttribute("Dynamic", Boolean.toString(Dynamic));
	}
}
