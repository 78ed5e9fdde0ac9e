/*
 * Bundles a project tree type with an optional root folder and test plan, for passing to tree
 * operations. Each constructor sets only its own fields and leaves the rest null or 0. The two
 * that take a plan reject a null plan, and the folder constructor also rejects a null folder.
 */
package com.landetra.testmanagement.model.objects;

import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.service.ProjectTreeService;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.security.InvalidParameterException;

/**
 * Model object, which stores the root folder of the repository, current type of the project tree as well as the test plan object
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TypeParam {

    public ProjectTreeService.TYPE myType;

    public ProjectTreeFolder rootFolder;

    public TestPlan plan;

    /**
     * rootId is set only by the folder constructor. Elsewhere it stays 0.
     */
    public long rootId;

    /**
     * Leaves myType, rootFolder and plan null and rootId 0, for frameworks that create the object
     * empty.
     */
    public TypeParam(){

    }

    public TypeParam(ProjectTreeService.TYPE type){
        this.myType = type;
    }

    /**
     * The type is not checked, but a null plan throws InvalidParameterException with the message
     * "plan".
     */
    public TypeParam(ProjectTreeService.TYPE type, TestPlan plan){
        if (plan == null){
            throw new InvalidParameterException("plan");
        }
        this.myType = type;
        this.plan = plan;
    }

    /**
     * The folder is checked before the plan, so when both are null the message is "rootFolder".
     */
    public TypeParam(ProjectTreeService.TYPE type, ProjectTreeFolder treeFolder,TestPlan plan){
        if (treeFolder == null){
            throw new InvalidParameterException("rootFolder");
        }
        if (plan == null){
            throw new InvalidParameterException("plan");
        }

        this.myType = type;
        this.rootFolder = treeFolder;
        this.plan = plan;
        // rootId is copied once from the folder's ID. Changing rootFolder later does not update
        // it.
        this.rootId = treeFolder.getID();
    }
}
