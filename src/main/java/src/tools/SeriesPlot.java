/*
 * Collects named XY series in a JFreeChart dataset and renders them as a vertical line chart to a
 * PNG or SVG file. The addSeries variants return the plot itself so calls can be chained. generate
 * builds a fresh chart from the current title, labels and dataset on each render, so series added
 * after one render appear in the next.
 */
package src.tools;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.encoders.EncoderUtil;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.graphics2d.svg.SVGGraphics2D;
import org.jfree.graphics2d.svg.SVGUtils;

public class SeriesPlot {
	
	public XYSeriesCollection dataset;
	public String title, xLabel, yLabel;
	
	/**
	 * Pairs x[i] with y[i]; arrays of unequal length are rejected before anything is added.
	 */
	public SeriesPlot addSeries(double[] x, double[] y, String name) throws IllegalArgumentException {
		int n = x.length;
		if( n != y.length )
			throw new IllegalArgumentException("__LENGTH_MISMATCH_IN_PLOTTING__");
		
		XYSeries series = new XYSeries(name);
	
		for(int i=0; i<n; i++)
			series.add(x[i],y[i]);
		
		dataset.addSeries(series);
		return this;
	}
	
	/**
	 * Uses each value's index as its x coordinate, so y = {3, 5} plots the points (0,3) and (1,5).
	 */
	public SeriesPlot addSeries(float[] y, String name) throws IllegalArgumentException {
		XYSeries series = new XYSeries(name);
		
		for(int i=0; i<y.length; i++)
			series.add(i,y[i]);
		
		dataset.addSeries(series);
		return this;
	}
	
	public SeriesPlot addSeries(XYSeries series) {
		dataset.addSeries(series);
		return this;
	}
	
	public SeriesPlot(String title, String xLabel, String yLabel) {
		this.title = title;
		this.xLabel = xLabel;
		this.yLabel = yLabel;
		dataset = new XYSeriesCollection();
	}
	
	public SeriesPlot() {
		this("__TITLE__", "__XLABEL__", "__YLABEL__");
	}
	
	public JFreeChart generate() {
	
		// The three flags turn the legend off, tooltips on and URLs off.
		return ChartFactory.createXYLineChart(
					title, 
					xLabel, 
					yLabel,
					dataset, 
					PlotOrientation.VERTICAL,
					false, 
					true, 
					false
		);
	}
	
	public String png(String fname, int width, int height) throws IOException {
		JFreeChart chart = generate();
		// try-with-resources closes the stream even when encoding fails; the file name is returned
		// so the caller can print or reuse it.
		try (FileOutputStream outfile = new FileOutputStream(fname)) {
			byte[] imageBytes = EncoderUtil.encode(chart.createBufferedImage(width, height), "png");
			outfile.write(imageBytes);
		}
		return fname;
	}
	
	public String svg(String fname, int width, int height) throws IOException {
		JFreeChart chart = generate();
		
		// The chart is drawn onto an in-memory SVG canvas of the given size, serialized to a
		// string, and then written to fname.
		SVGGraphics2D image = new SVGGraphics2D(width, height);
		    chart.draw(image, new Rectangle(new Dimension(width, height)));
		String svgStr = image.getSVGElement();
		image.dispose();

		SVGUtils.writeToSVG(new File(fname), svgStr, false);
	
		return fname;
	}
	
	// just get the method called and see if it won't produce exceptions
	public static Boolean test() throws IOException {
		double[] x = new double[]{1,2,3,4,5,6};
		double[] y = new double[]{1,4,9,16,25,36};

		SeriesPlot testPlot = new SeriesPlot("title","xLabel","yLabel");
		testPlot
			.addSeries(x,x,"straight_line")
			.addSeries(x,y,"squares");
		
		// Writes test.png, 480 pixels wide by 640 high, in the working directory and prints its
		// path to standard error.
		System.err.println(testPlot.png("test.png", 480, 640));
		return true;
	}

	public static void main(String[] args) throws Exception {
		SeriesPlot.test();
	}

}
