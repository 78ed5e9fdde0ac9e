/*
 * Records a move in the tree: target and source folders with their int ids, the new position, and
 * whether the item was repositioned, all as public fields with no logic.
 */
package com.landetra.testmanagement.model.objects;

import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectTreeItemMoveResult {

    public ProjectTreeFolder movedTo;
    public int movedToId;
    public ProjectTreeFolder movedFrom;
    public int movedFromId;
    public long positionTo;
    public boolean repositioned;

}
