/*
 * Collects the annotation sets that different users made on one file, and lets the user identified
 * by userId edit only their own set. That set is found lazily in the list and cached in
 * userAnnotation. Edits and most single-page lookups go through getOrCreateUserAnnotation, which
 * appends an empty set when none exists. getShapes reads pages across all visible users,
 * saveAnnotation writes the user's set through HubAnnotationStore, and setAnnotations swaps in a
 * loaded list while keeping the local edits.
 */
package com.quanovo.btchub.annotations.models;

import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.models.User;
import com.quanovo.btchub.common.preferences.AnnotationPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AnnotationGroup {

    public final static String TAG = AnnotationGroup.class.getSimpleName();

    /**
     * Held by reference, not copied, so getAnnotations and the caller see the same list this class
     * changes.
     */
    private List<HubAnnotation> annotations;
    /**
     * Cache of the list entry whose user id equals userId; null until a lookup succeeds, and reset
     * by saveAnnotation or setAnnotations.
     */
    private HubAnnotation userAnnotation;
    private int userId;

    public AnnotationGroup(int userId, List<HubAnnotation> annotations) {
        this.userId = userId;
        this.annotations = annotations;
    }

    /**
     * Returns the page at pageNumber from each annotation whose owner is in visibleUserId, in list
     * order; an empty list when nothing matches.
     */
    public List<Page2> getShapes(int pageNumber, Set<Integer> visibleUserId) {
        List<Page2> shapes = new ArrayList<>();

        if (annotations.size() > 0) {
            for (HubAnnotation annotation : annotations) {
                if (visibleUserId.contains(annotation.getUserId())) {
                    Page2 page = annotation.getAnnotationPages().get(pageNumber);
                    if (page != null) {
                        shapes.add(page);
                    }
                }
            }
        }

        return shapes;
    }

    /**
     * The search runs only while the cache is null, so a hit is remembered and a miss is retried
     * on the next call; the first match wins.
     */
    private HubAnnotation findUserAnnotation() {
        if (userAnnotation == null) {
            for (HubAnnotation annotation : annotations) {
                if (annotation.getUserId() == userId) {
                    userAnnotation = annotation;
                    break;
                }
            }
        }
        return userAnnotation;
    }

    /**
     * Never returns null: a missing set is built with the user's name from HubDataAccess and
     * privacy opposite to the default-sharing preference, then appended so getShapes shows it.
     * Because the lookup methods below call this too, merely reading can add an empty set to the
     * list.
     */
    private HubAnnotation getOrCreateUserAnnotation() {
        if (userAnnotation == null) {
            userAnnotation = findUserAnnotation();
            if (userAnnotation == null) {
                userAnnotation = HubAnnotation.create();
                userAnnotation.setUserId(userId);
                User user = HubDataAccess.getInstance().getUser(userId);
                userAnnotation.setFirstName(user.getFirstName());
                userAnnotation.setLastName(user.getLastName());
                userAnnotation.setPrivate(!AnnotationPreferences.isDefaultAnnotationSharing());
                annotations.add(userAnnotation);
            }
        }
        return userAnnotation;
    }

    public void addShape(Annotation annotation, int pageNumber) {
        HubAnnotation userAnnotation = getOrCreateUserAnnotation();
        userAnnotation.addAnnotation(annotation, pageNumber);
    }

    public void removeShape(Annotation annotation, int pageNumber) {
        HubAnnotation userAnnotation = getOrCreateUserAnnotation();
        userAnnotation.removeAnnotation(annotation, pageNumber);
    }

    /**
     * Does nothing unless a set was cached; otherwise in-memory edits are discarded and the stored
     * row reloaded, and no entry remains if the store has none.
     */
    public void refreshUserAnnotation(int fileId) {
        if (userAnnotation != null) {
            annotations.remove(userAnnotation);
            userAnnotation = HubAnnotationStore.getInstance().getAnnotation(userId, fileId);
            if (userAnnotation != null) {
                annotations.add(userAnnotation);
            }
        }
    }

    /**
     * A stored row with a positive id is only flagged for deletion, while one with no id yet is
     * deleted outright, before the current set is written.
     */
    public void saveAnnotation(int fileId, int storyId, String filename) {
        HubAnnotation annotation = HubAnnotationStore.getInstance().getAnnotation(userId, fileId);
        if (annotation != null) {
            if (annotation.getId() > 0) {
                HubAnnotationStore.getInstance().markDeleted(userId, fileId);
            }
            else {
                HubAnnotationStore.getInstance().deleteUnsaved(userId, fileId);
            }
        }
        if (userAnnotation != null) {
            //actual saving annotation to DB
            if (userAnnotation.getAnnotationPages().keySet().size() == 0) {
                annotations.remove(userAnnotation);
                userAnnotation = null;
            }
            else {
                userAnnotation.setNeedUpdate(true);
                userAnnotation.setFileId(fileId);
                userAnnotation.setStoryId(storyId);
                userAnnotation.setFilename(filename);
                userAnnotation.setUserId(userId);
                HubAnnotationStore.getInstance().save(userAnnotation);
            }
        }
    }

    public List<HubAnnotation> getAnnotations() {
        return annotations;
    }

    public HADrawableTextLine getTextLineAt(int pageNumber, float x, float y) {
        HubAnnotation userAnnotation = getOrCreateUserAnnotation();
        Page2 page = userAnnotation.getAnnotationPages().get(pageNumber);
        HADrawableTextLine textLine = null;

        if (page != null) {
            textLine = page.findTextLineAt(x, y);
        }

        return textLine;
    }

    public TextAnnotation getTextAt(int pageNumber, float x, float y) {
        HubAnnotation userAnnotation = getOrCreateUserAnnotation();
        Page2 page = userAnnotation.getAnnotationPages().get(pageNumber);
        TextAnnotation hadt = null;

        if (page != null) {
            hadt = page.findTextNoteAt(x, y);
        }

        return hadt;
    }

    /**
     * Unlike getTextAt, searches every visible user's page and returns the first text note hit, or
     * null.
     */
    public TextAnnotation findTextAt(int pageNumber, float x, float y, Set<Integer> visibleUserId) {
        List<Page2> pages = getShapes(pageNumber, visibleUserId);
        TextAnnotation hadt = null;

        for (Page2 page : pages) {
            hadt = page.findTextNoteAt(x, y);
            if (hadt != null) {
                break;
            }
        }

        return hadt;
    }

    public boolean hasShape(int pageNumber) {
        HubAnnotation userAnnotation = getOrCreateUserAnnotation();
        Page2 page = userAnnotation.getAnnotationPages().get(pageNumber);
        if (page != null) {
            return page.annotationCount() > 0;
        }
        return false;
    }

    /**
     * Drops the whole page from the user's set, not a single shape.
     */
    public void removeShape(int pageNumber) {
        HubAnnotation userAnnotation = getOrCreateUserAnnotation();
        userAnnotation.getAnnotationPages().remove(pageNumber);
    }

    public Annotation hitTestShape(int pageNumber, float x, float y) {
        HubAnnotation userAnnotation = getOrCreateUserAnnotation();
        Page2 page = userAnnotation.getAnnotationPages().get(pageNumber);
        if (page != null) {
            return page.findAnnotationAt(x, y);
        }
        return null;
    }

    public void putShape(Page2 _shape) {
        HubAnnotation userAnnotation = getOrCreateUserAnnotation();
        // Keyed by the page's own number, replacing any page already stored there.
        userAnnotation.getAnnotationPages().put(_shape.getPageNumber(), _shape);
    }

    public Page2 getShape(int pageNumber) {
        HubAnnotation userAnnotation = getOrCreateUserAnnotation();
        return userAnnotation.getAnnotationPages().get(pageNumber);
    }

    public boolean hasUserAnnotation() {
        return findUserAnnotation() != null;
    }

    public boolean isPrivate() {
        return findUserAnnotation() != null && findUserAnnotation().isPrivate();
    }

    /**
     * Records a privacy toggle with the file, story and filename only when the value actually
     * changes.
     */
    public void setPrivate(boolean isPrivate) {
        HubAnnotation annotation = findUserAnnotation();
        if (annotation != null && annotation.isPrivate() != isPrivate) {
            annotation.setPrivate(isPrivate);
            AnnotationPreferences.appendAnnotationPrivacyToggle(annotation.getFileId(), annotation.isPrivate(), annotation.getStoryId(), annotation.getFilename());
        }
    }

    /**
     * The local set is captured first; clearing the cache afterwards makes the second lookup
     * search the new list instead of returning the old entry.
     */
    public void setAnnotations(List<HubAnnotation> annotations) {
        HubAnnotation localUserAnnotation =  findUserAnnotation();
        this.annotations = annotations;
        this.userAnnotation = null;

        HubAnnotation serverUserAnnotation =  findUserAnnotation();

        // When both exist, the local set keeps its edits, takes privacy and id from the loaded one
        // and replaces it; when only the loaded one exists it becomes the cache, and a local-only
        // set is not carried into the new list.
        if (localUserAnnotation != null && serverUserAnnotation != null) {
            localUserAnnotation.setPrivate(serverUserAnnotation.isPrivate());
            localUserAnnotation.setId(serverUserAnnotation.getId());
            this.annotations.remove(serverUserAnnotation);
            this.annotations.add(localUserAnnotation);
            this.userAnnotation = localUserAnnotation;
        }
    }

    /**
     * Returns the user's page keys, or null when the user has no set; never creates one.
     */
    public Set<Integer> getShapeKeys() {
        HubAnnotation annotation = findUserAnnotation();
        return annotation != null ? annotation.getAnnotationPages().keySet() : null;
    }

}
