/*
 * Tree node naming one file under its parent; FileSize -1 means not yet known, and Id is -1 when
 * built without an id.
 */
package org.geometerplus.fbreader.library;

import java.io.Serializable;

import org.geometerplus.zlibrary.core.tree.ZLTree;

public final class FileInfo extends ZLTree<FileInfo> implements Serializable
{
    public final String Name;
    public long FileSize = -1;
    public long Id;

    FileInfo(String name, FileInfo parent, long id)
    {
        super(parent);
        Name = name;
        Id = id;
    }

    FileInfo(String name, FileInfo parent)
    {
        this(name, parent, -1);
    }
}
