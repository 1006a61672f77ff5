package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.RollbackException;

import java.util.Arrays;

/**
 * Undo record for an upload change. It holds the previous files so that rollback can restore them.
 * A null group means the entity's signature was changed instead of an upload group.
 */
@SuppressWarnings({ "FinalClass" })
public final class UploadChangeOperation implements Operation
{
    //--- FIELDS ---

    /**
     * The entity within which the changes were made.
     */
    private final Entity ent;

    /**
     * The identifier of the instance of the entity within which the changes were made.
     */
    private int instId;

    /**
     * The original state of the files for the upload group (before modification).
     */
    private UploadFile[] files;

    /**
     * The upload group that has been modified.
     */
    private final UploadGroup group;

    //--- CONSTRUCTORS ---

    /**
     * @param inst the instance of the entity whose upload files the operation applies to.
     * @param group the upload group for which the change is being made
     * @param files the files to set
     */
    public UploadChangeOperation(EntityInstance inst, UploadGroup group, final UploadFile[] files)
    {
        // Only the identifier is kept, and the instance is looked up again in rollback's session.
        this.instId = inst.getIdentifier();
        this.ent    = inst.getEntity();
        this.group  = group;
        this.files  = files;
    }

    /**
     *
     * @param inst the entity instance whose signature is changing.
     * @param signature the new signature.
     */
    public UploadChangeOperation(EntityInstance inst, UploadFile signature)
    {
        this.ent    = inst.getEntity();
        this.instId = inst.getIdentifier();
        this.group  = null;
        // A signature change saves the previous signature in a one-element array.
        this.files  = new UploadFile[1];
        this.files[0] = signature;
    }

    @Override
    public String getSourceEntityName()
    {
        return this.ent.getName();
    }

    @Override
    public int getSourceEntityInstanceId()
    {
        return this.instId;
    }

    /**
     * Roll back the operation.
     *
     * @param session the engine session in which the operation is being rolled back.
     *
     * @exception RollbackException
     *       The rollback of the operation encountered an exception.
     */
    @Override
    public void rollback(Session session)
    {
        final EntityInstance inst = this.ent.getEntityInstance(session, this.instId);
        if (inst == null)
        {
            throw new RollbackException(
                "Can not undo the change of uploads for group \"" +
                ((this.group != null) ? this.group.getName() : "signature") +
                "\". The entity instance does not exist: " + this.instId);
        }

        // Put back the uploads.
        if (this.group != null)
        {
            // A null file array restores the group to having no uploads.
            if (this.files == null)
            {
                inst.setUploads(this.group, null);
            }
            else
            {
                // Arrays.asList is a fixed-size view backed by the saved array, not a copy.
                inst.setUploads(this.group, Arrays.asList(this.files));
            }
        }
        else
        {
            inst.setSignature(this.files[0]);
        }
    }

    /**
     * Commit the operation (so no point in ever rolling it back).
     *
     * @param session the session in which the operation is being committed.
     */
    @Override
    public void commit(Session session)
    {
        // Releases the saved state. After commit there is nothing left to restore.
        this.files = null;
    }
}
