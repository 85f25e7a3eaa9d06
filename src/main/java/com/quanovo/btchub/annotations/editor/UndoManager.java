/*
 * Keeps a linear undo and redo history for edits to one AnnotationGroup. push applies an action
 * and records it. undo reverts the latest action and moves it to the redo stack, and redo
 * reapplies it and moves it back; the editor is refreshed after each undo or redo.
 */
package com.quanovo.btchub.annotations.editor;

import com.quanovo.btchub.annotations.models.AnnotationGroup;

import java.util.Stack;

public class UndoManager {

	public static final String TAG = UndoManager.class.getSimpleName();

	public static interface UndoableAction {
		public void apply(AnnotationGroup d);
		public void revert(AnnotationGroup d);
		public void selectPage(int pageNumber);
	}

	private final Stack<UndoableAction> undoStack;
	private final Stack<UndoableAction> redoStack;
	private AnnotationGroup document;
	private AnnotationEditor listener;

	public UndoManager(AnnotationGroup document, AnnotationEditor listener) {
		this.document = document;
		this.listener = listener;
		undoStack = new Stack<UndoableAction>();
		redoStack = new Stack<UndoableAction>();
	}

	public boolean canUndo() {
		return undoStack.size() > 0;
	}

	public boolean canRedo() {
		return redoStack.size() > 0;
	}

	public void undo() {
		if (canUndo()) {
			UndoableAction a = undoStack.pop();
			a.revert(document);
			listener.refresh();
			redoStack.push(a);
		}
	}

	public void redo() {
		if (canRedo()) {
			UndoableAction a = redoStack.pop();
			a.apply(document);
			listener.refresh();
			undoStack.push(a);
		}
	}

	/**
	 * The action is applied before it is recorded, so an apply that throws leaves the history
	 * unchanged. Any new action drops the redo history, and unlike undo and redo, push sends no
	 * refresh.
	 */
	public void push(UndoableAction a) {
		a.apply(document);
		undoStack.push(a);
		redoStack.clear();
	}

	public void clear() {
		undoStack.clear();
		redoStack.clear();
	}	
}
