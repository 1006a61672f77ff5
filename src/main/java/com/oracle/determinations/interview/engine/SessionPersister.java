/*
 * Serialises an interview session into a zip snapshot held in memory. The user-data walk runs
 * first and also collects, per entity, the attributes, relationships and upload groups it actually
 * saved; that collected model then drives the metadata file, so the metadata describes only what
 * the user data uses. Uploaded files and signatures are stored under attachments/ in the same
 * container, optional application data and the goal's id and state are added as JSON, and any
 * failure is rethrown as SessionPersistenceException.
 */
package com.oracle.determinations.interview.engine;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.FilesContainerZipWriter;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.SentenceForm;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.engine.UploadGroup;
import com.oracle.determinations.engine.Version;
import com.oracle.determinations.engine.VirtualFilesContainer;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.interview.engine.exceptions.SessionPersistenceException;
import com.oracle.determinations.interview.engine.exceptions.UnsupportedException;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.xml.XMLAttributes;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Holds only static methods, called through snapshotSession.
 */
final class SessionPersister {

	/**
	 * Returns the zip bytes of UserData.xml, SessionMetadata.xml, GoalInfo.json, any attachments
	 * and, when appData is given, AppData.json.
	 */
	static final byte[] snapshotSession( InterviewGoal goal, InterviewSession session, JSONObject appData ) {

		try {

			VirtualFilesContainer container = new VirtualFilesContainer();

			// Write out the various parts
			InterviewRulebase iRulebase = session.getRulebase();
			// A rulebase without an ID cannot be snapshotted, because the ID is recorded as
			// rulebase-id in the metadata.
			if( iRulebase.getRulebase().getID() == null )
				throw new UnsupportedException( "The rulebase needs to be recompiled in the latest version before this feature can be used." );
			// Must run before addMetadata, since the model it returns is filled during the
			// user-data walk.
			Map<Entity,HashSet<Object>> model = addUserData( container, session );
			addMetadata( container, session.getRulebase(), model );
			if( appData != null )
				container.addFile( "AppData.json", appData.toString().getBytes( "utf-8" ) );

			// Write out the GoalInfo
			JSONObject info = new JSONObject().
					put( "id", goal.getId() ).
					put( "state", goal.getGoalState() );
			container.addFile( "GoalInfo.json", info.toString().getBytes( "utf-8" ) );

			// Write the contents to a zip
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			FilesContainerZipWriter.zipFilesContainerToStream( container, bos );

			// Return the result
			return bos.toByteArray();

		} catch( Exception ex ) {
			// Every failure, including the unsupported-rulebase case above, is wrapped so callers
			// see one exception type.
			throw new SessionPersistenceException( ex.getMessage(), ex );
		}

	}

	/**
	 * Writes one ent element per entity in the model, with its place in the hierarchy and the
	 * items recorded for it. Entity order follows HashMap iteration, so it can differ between
	 * runs.
	 */
	private static void addMetadata( VirtualFilesContainer container, InterviewRulebase rb, Map<Entity, HashSet<Object>> model ) throws Exception {

		XMLStringBufferWriter xw = new XMLStringBufferWriter();

		XMLAttributes attrs = new XMLAttributes( 4 );
		attrs.add( "product-version", Version.VERSION_ID );
		attrs.add( "rulebase-name", rb.getName() );
		attrs.add( "rulebase-id", rb.getRulebase().getID() );
		xw.openElement( "session-metadata", attrs );

		for( Map.Entry<Entity, HashSet<Object>> entry : model.entrySet() ) {

			Entity ent = entry.getKey();

			XMLAttributes entAttrs = new XMLAttributes();
			entAttrs.add( "id", ent.getName() );
			// The global entity has no parent, so containment details are written only for other
			// entities.
			if( !ent.isGlobal() ) {
				Relationship containingRel = ent.getContainingRelationship();
				entAttrs.add( "parent", ent.getParentEntity().getName() );
				entAttrs.add( "containing-rel-id", containingRel.getName() );
				entAttrs.add( "rel-type", containingRel.getRelationshipType().getName() );
				// is-inferred is true when the entity is inferred or can be loaded externally.
				entAttrs.add( "is-inferred", ent.isInferred() || ent.canLoadExternally() );
			}

			xw.openElement( "ent", entAttrs );
			for( Object attrRelUpload : entry.getValue() )
				if( attrRelUpload instanceof Attribute ) {
					Attribute attr = (Attribute) attrRelUpload;
					// The text is the attribute's basic sentence form in the rulebase's default
					// locale.
					xw.writeElement( "attr", new String[] { "id", "type", "text" }, new String[] { attr.getName(), AttributeType.toString( attr.getValueType() ), attr.getStaticText( ent.getRulebase().getDefaultLocale(), SentenceForm.BASIC ) } );
				} else if( attrRelUpload instanceof Relationship ) {
					Relationship rel = (Relationship) attrRelUpload;
					xw.writeElement( "rel", new String[] { "id", "type", "target-ent", "is-inferred" }, new String[] { rel.getName(), rel.getRelationshipType().getName(), rel.getTargetEntity().getName(), Boolean.toString( rel.getInferencingType().isInferred() ) } );
				} else {
					UploadGroup upload = (UploadGroup) attrRelUpload;
					xw.writeElement( "upload", new String[] { "name" }, new String[] { upload.getName() } );
				}
			xw.closeElement( "ent" );

		}
		xw.closeElement( "session-metadata" );
		container.addFile( "SessionMetadata.xml", xw.getContents().getBytes( "UTF-8" ) );

	}

	/**
	 * Walks the entity tree from the global instance, then writes the reference relationships, and
	 * returns the model both walks fill in.
	 */
	private static Map<Entity, HashSet<Object>> addUserData( VirtualFilesContainer container, InterviewSession session ) throws Exception {

		HashMap<Entity, HashSet<Object>> model = new HashMap<>();

		XMLStringBufferWriter xw = new XMLStringBufferWriter();

		Rulebase rb = session.getRulebase().getRulebase();

		xw.openElement( "user-data" );
		writeInterviewEntInst( xw, container, session.getRuleSession().getGlobalEntityInstance(), model );
		writeRefRels( xw, session.getRuleSession(), rb, model );
		xw.closeElement( "user-data" );
		container.addFile( "UserData.xml", xw.getContents().getBytes( "UTF-8" ) );

		return model;

	}

	/**
	 * Recursive: writes one instance with its attributes, uploads and signature, then nests each
	 * child entity's instances inside an ent element that records whether that containment is
	 * complete.
	 */
	private static void writeInterviewEntInst( XMLStringBufferWriter xw, VirtualFilesContainer container, EntityInstance inst, Map<Entity, HashSet<Object>> model ) {

		Entity ent= inst.getEntity();
		String instTag = ent.isGlobal() ? "global-inst" : "inst";

		HashSet<Object> attrs = model.get( ent );
		// The set is shared by all instances of the entity, so it ends up as the union of what any
		// instance saved.
		if( attrs == null ) model.put( ent, attrs = new HashSet<>() );

		xw.openElement( instTag, new String[] { "name" }, new String[] { inst.getName() } );

		for( Attribute attr : ent.getAttributes() )
			if( !attr.isUnknown( inst ) )
				if( attr.isUserSet( inst ) || ( ent.isInferred() && ( ent.getIdentifyingAttribute() == attr ) ) ) {
					attrs.add( attr );
					xw.openElement( "attr", new String[] { "id" }, new String[] { attr.getName() } );
					// Date and time values are written in GMT.
					AttributeValueXmlUtils.writeAttributeValue( attr.getValue( inst ), attr.getValueType(), xw, TimeZone.getTimeZone( "GMT" ), true );
					xw.closeElement( "attr" );
				}

		for( UploadGroup group : ent.getUploadGroups() ) {
			List<UploadFile> files = inst.getUploads( group );
			// A null list means the group has no uploads, so it is left out of both the XML and
			// the model.
			if( files != null ) {
				attrs.add( group );
				xw.openElement( "upload", new String[] { "group-name" }, new String[] { group.getName() } );
				for( UploadFile f : files ) {
					// A file with id 42 and extension pdf is stored at attachments/42.pdf, and the
					// XML records that path beside the original file name.
					String archivePath = "attachments/" + f.getId() + '.' + f.getFileExtension();
					container.addFile( archivePath, f.getData() );
					xw.writeElement( "file", new String[] { "location", "file-name" }, new String[] { archivePath, f.getFileName() } );
				}
				xw.closeElement( "upload" );
			}
		}

		UploadFile sig = inst.getSignature();
		if( sig != null ) {
			String archivePath = "attachments/" + sig.getId() + '.' + sig.getFileExtension();
			container.addFile( archivePath, sig.getData() );
			xw.writeElement( "signature", new String[] { "location", "file-name" }, new String[] { archivePath, sig.getFileName() } );
		}

		for( Entity childEnt : ent.getChildEntities() ) {

			XMLAttributes xmlAttrs = new XMLAttributes( 2 );
			xmlAttrs.add( "id", childEnt.getName() );
			xmlAttrs.add( "complete", inst.isContainmentComplete( childEnt ) );

			xw.openElement( "ent", xmlAttrs );
			for( EntityInstance childInst : inst.getChildren( childEnt ) )
				writeInterviewEntInst( xw, container, childInst, model );
			xw.closeElement( "ent" );

		}

		xw.closeElement( instTag );

	}

	/**
	 * Writes non-containment relationships in their primary direction only, so each link appears
	 * once; containment is already captured by nesting in the instance tree.
	 */
	private static void writeRefRels( XMLStringBufferWriter xw, Session session, Rulebase rb, Map<Entity, HashSet<Object>> model ) {

		xw.openElement( "ref-rels" );

		// Iterate over the entity instances, and save each one's relationships
		for( Entity ent : rb.getEntities() )
			for( EntityInstance inst : ent.getEntityInstances( session ) )
				for( Relationship rel : ent.getRelationships() )
					if( rel.isPrimaryDirection() && !rel.isContainmentRelationship() && rel.isKnown( inst ) && (  rel.isUserSet( inst ) || ( ent.isInferred() && ( ent.getIdentifyingRelationship() == rel ) ) )) {

						// Recorded under the relationship's source entity, so addMetadata lists it
						// under that entity's ent element.
						HashSet<Object> entData = model.get( rel.getSourceEntity() );
						if( entData == null ) model.put( rel.getSourceEntity(), entData = new HashSet<>() );

						entData.add( rel );

						XMLAttributes xmlAttrs = new XMLAttributes( 5 );
						xmlAttrs.add( "id", rel.getName() );
						xmlAttrs.add( "src-inst-name", inst.getName() );
						xw.openElement( "rel", xmlAttrs );
						for( EntityInstance relInst : rel.getKnownTargets( inst ) )
							xw.writeElement( "target", new String[] { "inst-name" }, new String[] { relInst.getName() } );
						xw.closeElement( "rel" );

					}
		xw.closeElement( "ref-rels" );

	}

}
