/*
 * Holds one page's annotations in insertion order and answers point queries and serialization over
 * them. The find methods scan the list front to back and return the first annotation whose own
 * hitTest accepts the point, or null if none does. toPlist first counts annotations by concrete
 * type, then sizes one array per type and fills each array from its last slot downward, so the
 * page's plist groups annotations by type under short keys.
 */
package com.quanovo.btchub.annotations.models;

import android.graphics.PointF;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.util.LinkedList;
import java.util.List;

public class Page2 {

	int pageNumber;
	public List<Annotation> annotations = new LinkedList<>();

	public Page2(int number) { pageNumber = number; }
	
	public void addAnnotation(Annotation annotation) {
		annotations.add(annotation);
	}
	
	public void removeAnnotation(Annotation annotation) {
		annotations.remove(annotation);
	}
	
	public int annotationCount() { return annotations.size(); }

	/**
	 * Returns the earliest-added match, so overlapping annotations resolve to whichever was added
	 * first.
	 */
	public Annotation findAnnotationAt(float x, float y) {
		PointF point = new PointF(x, y);
		for (Annotation a : annotations) {
			if (a.hitTest(point)) {
				return a;
			}
		}
		return null;
	}

	static class TypeCounts {
		public int rectCount;
		public int inkCount;
		public int arrowCount;
		public int textLineCount;
		public int textNoteCount;
	}

	/**
	 * The instanceof chain here must stay in the same order as in toPlist, because each count
	 * sizes an array that toPlist fills; a mismatch would leave empty slots or reach index -1.
	 */
	private TypeCounts countByType() {
		TypeCounts counts = new TypeCounts();
		for (Annotation a : annotations) {
			if (a instanceof RectAnnotation) {
				counts.rectCount++;
			} else if (a instanceof LineAnnotation) {
				counts.inkCount++;
			} else if (a instanceof ArrowAnnotation) {
				counts.arrowCount++;
			} else if (a instanceof HADrawableTextLine) {
				counts.textLineCount++;
			} else if (a instanceof TextAnnotation) {
				counts.textNoteCount++;
			}
		}
		return counts;
	}

	public NSDictionary toPlist() {
		NSDictionary dict= new NSDictionary();

		TypeCounts counts = countByType();

		NSArray rectangles = new NSArray(counts.rectCount);
		NSArray lines = new NSArray(counts.inkCount);
		NSArray arrows = new NSArray(counts.arrowCount);
		NSArray textLines = new NSArray(counts.textLineCount);
		NSArray textNotes = new NSArray(counts.textNoteCount);

		// Each counter is decremented as its slot is used, so entries land in reverse list order:
		// rects A, B, C in that order give a count of 3 and fill indexes 2, 1, 0. Annotations of
		// any other type are skipped.
		for (Annotation annotation : annotations) {

			if (annotation instanceof RectAnnotation) {
				int origCurrentCount = counts.rectCount;
				counts.rectCount--;
				rectangles.setValue(origCurrentCount - 1, annotation.toPlist());
			} else if (annotation instanceof LineAnnotation) {
				int origCurrentCount = counts.inkCount;
				counts.inkCount--;
				lines.setValue(origCurrentCount -1, annotation.toPlist());
			} else if (annotation instanceof ArrowAnnotation) {
				int origCurrentCount = counts.arrowCount;
				counts.arrowCount--;
				arrows.setValue(origCurrentCount -1, annotation.toPlist());
			} else if (annotation instanceof HADrawableTextLine) {
				int origCurrentCount = counts.textLineCount;
				counts.textLineCount--;
				textLines.setValue(origCurrentCount -1, annotation.toPlist());
			} else if (annotation instanceof TextAnnotation) {
				int origCurrentCount = counts.textNoteCount;
				counts.textNoteCount--;
				textNotes.setValue(origCurrentCount -1, annotation.toPlist());
			}
		}
		dict.put("r", rectangles);
		dict.put("cL", lines);
		dict.put("aR", arrows);
		dict.put("tL", textLines);
		dict.put("tN", textNotes);

		return dict;
	}

	/**
	 * Works like findAnnotationAt but ignores every annotation that is not a text line.
	 */
	public HADrawableTextLine findTextLineAt(float x, float y) {
		PointF point = new PointF(x, y);
		for (Annotation a : annotations) {
			if (a instanceof HADrawableTextLine && a.hitTest(point)) {
				return (HADrawableTextLine) a;
			}
		}
		return null;
	}

	public TextAnnotation findTextNoteAt(float x, float y) {
		PointF point = new PointF(x, y);
		for (Annotation a : annotations) {
			if (a instanceof TextAnnotation && a.hitTest(point)) {
				return (TextAnnotation) a;
			}
		}
		return null;
	}

	public int getPageNumber() {
		return pageNumber;
	}
}
