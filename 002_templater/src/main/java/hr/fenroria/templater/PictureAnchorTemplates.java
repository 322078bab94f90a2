/*
 * Holds two String.format templates for a DrawingML oneCellAnchor that pins a picture's top-left
 * corner to a worksheet cell with zero offset. Both templates use the same positional arguments:
 * column, row, shape id, shape name, relationship id, width and height. The SVG template adds an
 * eighth argument, so one argument list can fill either template. All state is final and reached
 * through the single shared instance.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

final class PictureAnchorTemplates {

	/**
	 * The private constructor means callers outside this class can only use this instance.
	 */
	public final static PictureAnchorTemplates instance = new PictureAnchorTemplates();
	
	final ArrayList<RangeRef> emptyList = new ArrayList<RangeRef>(0);
	
	/**
	 * Arguments 1 and 2 are the zero-based column and row, so 2 and 5 anchor at C6. Argument 5 is
	 * the relationship id placed in r:embed. Arguments 6 and 7 are the size in EMUs and fill both
	 * ext elements. String.format ignores an unused eighth argument here.
	 */
	final String picAnchorTemplate =  
		"<xdr:oneCellAnchor\r\n" + 
		"    xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\"\r\n" + 
		"    xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\">\r\n" + 
		"  <xdr:from>\r\n" + 
		"    <xdr:col>%1$d</xdr:col>\r\n" + 
		"    <xdr:colOff>0</xdr:colOff>\r\n" + 
		"    <xdr:row>%2$d</xdr:row>\r\n" + 
		"    <xdr:rowOff>0</xdr:rowOff>\r\n" + 
		"  </xdr:from>\r\n" + 
		"  <xdr:ext cx=\"%6$d\" cy=\"%7$d\" />\r\n" +
		"  <xdr:pic>\r\n" + 
		"    <xdr:nvPicPr>\r\n" + 
		"      <xdr:cNvPr id=\"%3$d\" name=\"%4$s\" descr=\"image\"/>\r\n" + 
		"      <xdr:cNvPicPr>\r\n" + 
		"        <a:picLocks noChangeAspect=\"1\"/>\r\n" + 
		"      </xdr:cNvPicPr>\r\n" + 
		"    </xdr:nvPicPr>\r\n" + 
		"    <xdr:blipFill>\r\n" + 
		"      <a:blip xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" r:embed=\"%5$s\" cstate=\"print\"/>\r\n" + 
		"      <a:stretch>\r\n" + 
		"        <a:fillRect/>\r\n" + 
		"      </a:stretch>\r\n" + 
		"    </xdr:blipFill>\r\n" + 
		"    <xdr:spPr>\r\n" + 
		"      <a:xfrm>\r\n" + 
		"        <a:off x=\"0\" y=\"0\"/>\r\n" + 
		"        <a:ext cx=\"%6$d\" cy=\"%7$d\"/>\r\n" + 
		"      </a:xfrm>\r\n" + 
		"      <a:prstGeom prst=\"rect\" />\r\n" + 
		"    </xdr:spPr>\r\n" + 
		"  </xdr:pic>\r\n" + 
		"  <xdr:clientData/>\r\n" + 
		"</xdr:oneCellAnchor>";

	
	/**
	 * Argument 5 goes into svgBlip inside the extension list instead of into the blip itself.
	 * Argument 8 is spliced into the a:blip start tag right after cstate, so it must be empty or
	 * begin with a space. Leaving it out makes String.format throw MissingFormatArgumentException.
	 */
	final String svgPicAnchorTemplate =  
			"<xdr:oneCellAnchor\r\n" + 
			"    xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\"\r\n" + 
			"    xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\">\r\n" + 
			"  <xdr:from>\r\n" + 
			"    <xdr:col>%1$d</xdr:col>\r\n" + 
			"    <xdr:colOff>0</xdr:colOff>\r\n" + 
			"    <xdr:row>%2$d</xdr:row>\r\n" + 
			"    <xdr:rowOff>0</xdr:rowOff>\r\n" + 
			"  </xdr:from>\r\n" + 
			"  <xdr:ext cx=\"%6$d\" cy=\"%7$d\" />\r\n" +
			"  <xdr:pic>\r\n" + 
			"    <xdr:nvPicPr>\r\n" + 
			"      <xdr:cNvPr id=\"%3$d\" name=\"%4$s\" descr=\"image\"/>\r\n" + 
			"      <xdr:cNvPicPr>\r\n" + 
			"        <a:picLocks noChangeAspect=\"1\"/>\r\n" + 
			"      </xdr:cNvPicPr>\r\n" + 
			"    </xdr:nvPicPr>\r\n" + 
			"    <xdr:blipFill>\r\n" + 
			"      <a:blip xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" cstate=\"print\"%8$s>\r\n" + 
			"        <a:extLst>\r\n" + 
			"          <a:ext uri=\"{96DAC541-7B7A-43D3-8B79-37D633B846F1}\">\r\n" + 
			"            <asvg:svgBlip r:embed=\"%5$s\" xmlns:asvg=\"http://schemas.microsoft.com/office/drawing/2016/SVG/main\"/>\r\n" + 
			"          </a:ext>\r\n" + 
			"        </a:extLst>\r\n" + 
			"      </a:blip>\r\n" + 
			"      <a:stretch>\r\n" + 
			"        <a:fillRect/>\r\n" + 
			"      </a:stretch>\r\n" + 
			"    </xdr:blipFill>\r\n" + 
			"    <xdr:spPr>\r\n" + 
			"      <a:xfrm>\r\n" + 
			"        <a:off x=\"0\" y=\"0\"/>\r\n" + 
			"        <a:ext cx=\"%6$d\" cy=\"%7$d\"/>\r\n" + 
			"      </a:xfrm>\r\n" + 
			"      <a:prstGeom prst=\"rect\" />\r\n" + 
			"    </xdr:spPr>\r\n" + 
			"  </xdr:pic>\r\n" + 
			"  <xdr:clientData/>\r\n" + 
			"</xdr:oneCellAnchor>";

	
	private PictureAnchorTemplates() {
		
	}
}
