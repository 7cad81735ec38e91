/*
 * Node in a category tree, where folders hold child categories. Builder(JSONObject) parses a node
 * and its "categories" array recursively, and the parcel methods write and read the tree
 * depth-first using this same CREATOR. Whether a node counts as a folder depends only on whether
 * it has children, which also decides what getIcon returns. Equality uses only id and name.
 */
package com.drabelor.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SFCategory implements Parcelable {
    private final int mId;
    private final String mFolder;
    private final int mFolderId;
    private final String mName;
    /**
     * Null when built from JSON without a "categories" array. After a parcel round trip it is a
     * non-null list, because createFromParcel always passes in a new ArrayList.
     */
    private final List<SFCategory> mChildren;

    private SFCategory(Builder builder) {
        mId = builder.mId;
        mFolder = builder.mFolder;
        mFolderId = builder.mFolderId;
        mName = builder.mName;
        mChildren = builder.mChildren;
    }

    /**
     * Only mId and mName are compared, so the folder fields and children are ignored; nodes with
     * the same id and name but different subtrees are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SFCategory)) return false;

        SFCategory rhs = (SFCategory) o;
        return new EqualsBuilder()
                .append(mId, rhs.mId)
                .append(mName, rhs.mName)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(13, 31)
                .append(mId)
                .append(mName)
                .toHashCode();
    }

    /**
     * Gives the name alone, so a node built without a name prints as null.
     */
    @Override
    public String toString() {
        return mName;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getFolderName() {
        return mFolder;
    }

    public int getFolderId() {
        return mFolderId;
    }

    public List<SFCategory> getChildren() {
        return mChildren;
    }

    /**
     * Null and empty children lists both count as "not a folder".
     */
    public boolean isFolder() {
        return mChildren != null && mChildren.size() > 0;
    }

    /**
     * Non-folders always get an empty string. Folders get a fixed string chosen by id, and ids
     * missing from the switch, such as 1, 8 or 11, get "?". The strings are returned exactly as
     * written.
     */
    public String getIcon() {
        String icon;
        if (isFolder()) {
            switch (getId()) {
                case  2: icon = "&#xed;"; break;
                case  3: icon = "&#xec;"; break;
                case  4: icon = "&#xc5;"; break;
                case  5: icon = "&#xe8;"; break;
                case  6: icon = "&#xe0;"; break;
                case  7: icon = "&#xc9;"; break;
                case  9: icon = "&#xe7;"; break;
                case 10: icon = "&#xc4;"; break;
                case 12: icon = "&#xc7;"; break;
                case 13: icon = "C"; break;
                case 14: icon = "&#xe1;"; break;
                case 15: icon = "&#xea;"; break;
                case 16: icon = "&#xe5;"; break;
                case 17: icon = "&#xe4;"; break;
                case 18: icon = "&#xd6;"; break;
                case 22: icon = "$"; break;
                case 23: icon = "&#xdc;"; break;
                case 24: icon = "&#xe3;"; break;
                case 25: icon = "&"; break;
                case 26: icon = "&#xe2;"; break;
                case 27: icon = "&#xe9;"; break;
                default: icon = "?"; break;
            }
        }
        else {
            icon = "";
        }
        return icon;
    }

    public static final Parcelable.Creator<SFCategory> CREATOR = new Parcelable.Creator<SFCategory>() {
        @Override
        public SFCategory createFromParcel(Parcel source) {
            // Reads name, folder name, id and folder id in the order writeToParcel writes them,
            // which is not the field declaration order.
            Builder builder = new SFCategory.Builder();
            builder.setName(source.readString());
            builder.setFolderName(source.readString());
            builder.setId(source.readInt());
            builder.setFolderId(source.readInt());
            List<SFCategory> children = new ArrayList<>();
            // Fills the list by calling this same CREATOR for each child, so the whole subtree is
            // rebuilt recursively.
            source.readTypedList(children, CREATOR);
            builder.setChildren(children);
            return builder.build();
        }

        @Override
        public SFCategory[] newArray(int size) {
            return new SFCategory[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mFolder);
        dest.writeInt(mId);
        dest.writeInt(mFolderId);
        // Each child writes itself through its own writeToParcel, so nested folders are written
        // depth-first.
        dest.writeTypedList(mChildren);
    }

    public static class Builder {
        /**
         * These -1 defaults survive only with the no-argument builder. The JSON constructor always
         * calls setId, and optInt gives 0 for a missing key.
         */
        private int mId = -1;
        private String mName;
        private String mFolder;
        private int mFolderId = -1;
        private List<SFCategory> mChildren;

        public Builder() {
        }

        /**
         * An entry with an empty name is treated as a folder: its "folder" text becomes its name
         * and "folder_id" becomes its id, replacing uuid. For example,
         * {"folder":"F","folder_id":5} gives name F, id 5, a null folder name and folder id -1.
         * {"uuid":40,"name":"N","folder":"F","folder_id":5} gives id 40, name N, folder F and
         * folder id 5.
         */
        public Builder(JSONObject json) {
            setId(json.optInt("uuid"));
            setName(json.optString("name"));
            if (TextUtils.isEmpty(mName)) {
                setName(json.optString("folder"));
                setId(json.optInt("folder_id"));
            }
            else {
                setFolderName(json.optString("folder"));
                setFolderId(json.optInt("folder_id"));
            }
            JSONArray children = json.optJSONArray("categories");
            if (children != null) {
                List<SFCategory> childrenList = new ArrayList<>();
                for (int i = 0; i < children.length(); i++) {
                    // An array element that is not a JSON object throws and is skipped, so the
                    // list can be shorter than the array. Valid elements recurse through this
                    // constructor.
                    try {
                        SFCategory category = new SFCategory.Builder(children.getJSONObject(i)).build();
                        childrenList.add(category);
                    } catch (JSONException e) {
                    }
                }
                // Children are set only when "categories" exists; an empty array gives an empty
                // list, which isFolder also treats as a non-folder.
                setChildren(childrenList);
            }
        }

        /**
         * The SFCategory constructor is private, so building through a Builder is the only way to
         * make one.
         */
        public SFCategory build() { return new SFCategory(this); }

        public Builder setId(int id) {
            mId = id;
            return this;
        }

        public Builder setName(String name) {
            mName = name;
            return this;
        }

        public Builder setFolderName(String folder) {
            mFolder = folder;
            return this;
        }

        public Builder setFolderId(int folderId) {
            mFolderId = folderId;
            return this;
        }

        public Builder setChildren(List<SFCategory> children) {
            mChildren = children;
            return this;
        }
    }
}
