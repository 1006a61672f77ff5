package com.oracle.determinations.web.platform.datamodel.screen.controls;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.ListOption;
import com.oracle.determinations.interview.util.RuleSessionUtils;
import com.oracle.determinations.web.platform.datamodel.screen.NativeScreen;
import com.oracle.determinations.web.platform.exceptions.FormatValueException;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Abstract base class for InputControl implementations. It provides default
 * implementations for standard InputControl methods.
 * 
 */

public abstract class LocalAbstractAttributeInputControl extends LocalAbstractInputControl
    implements AttributeInputControl
{
    protected InterviewEntityInstanceIdentifier ctx;

    protected Attribute attr;

    protected List listOptions = null;
    
    /**
     * Maps the unencoded formatted value to its ListItem and is null when there are no list
     * options. It turns a submitted string back into a raw value.
     */
    private Map valToListItem = null;
    
    protected String selectionStyle = null;

    protected LocalAbstractAttributeInputControl( boolean visible,
                                                  String rawId,
                                                  String rawText,
                                                  InterviewEntityInstanceIdentifier ctx,
                                                  String rawAttrId,
                                                  Object defaultVal,
                                                  Object val,
                                                  boolean readOnly,
                                                  boolean mandatory,
                                                  String textStyle,
                                                  boolean isHtml,
                                                  String cssStyle,
                                                  String cssClass,
                                                  String selectionStyle,
                                                  List listOptions,
                                                  Map properties,
                                                  ControlContainer parent,
                                                  NativeScreen screen )
    {
                
        // the super constructor requires the value type, so the attribute
        // is looked up from the screen's session during the super call.
        super( visible, rawId, rawText, 
               defaultVal, val, 
               RuleSessionUtils.getAttribute( screen.getSessionContext() .getInterviewSession(), 
                                              ctx, rawAttrId ) .getValueType(), readOnly, mandatory, textStyle, isHtml, 
               cssStyle, cssClass, properties, parent, screen );

        // The attribute is looked up again here because the super call could not keep the
        // reference it used.
        InterviewSession iSession = screen.getSessionContext().getInterviewSession();
        this.ctx = ctx;
        this.attr =
            RuleSessionUtils.getAttribute( iSession, ctx, rawAttrId );
        // These values are formatted only after attr is set, since the formatter takes the
        // attribute.
        this.formattedVal = formatter.getFormattedValue( valueType, this.val, this.attr );
        this.formattedDefaultVal = formatter.getFormattedValue( valueType, this.defaultVal, this.attr);
        this.selectionStyle = selectionStyle;
        
        // Prepare listOptions(ListItem) and valToListItem based on listOptions(ListOption)
        if ( listOptions != null )
        {
            // The incoming ListOption list is replaced by ListItems; the caller's list is not
            // changed.
            this.listOptions = new ArrayList( listOptions.size() );
            this.valToListItem = new HashMap( this.listOptions.size() );
            boolean uncertainFound = false;
            
            Iterator iter = listOptions.iterator();
            while( iter.hasNext() )
            {
                Object obj = iter.next();
                if ( !( obj instanceof ListOption ) )
                    throw new IllegalArgumentException( "Expected list options " +
                        "parameter to be a list of " + ListOption.class.toString() +
                        " objects." );
                ListOption option = ( ListOption )obj;
                
                // The value in option is raw, but the value in item is formatted before
                Object optionValue = option.getValue();
                // Uncertain and, for value type 2, empty options both end up with raw and
                // formatted value "", so they share the map key "".
                String formattedValue = null;
                // value type 2: empty strings are treated like uncertain
                if ( optionValue == Uncertain.INSTANCE || 
                     ( valueType == 2 && "".equals( optionValue ) ) 
                )
                {
                    // Assuming that Uncertain.INSTANCE will always be shown as ""
                    uncertainFound = true;
                    optionValue = "";
                    formattedValue = "";
                }
                else
                {
                    formattedValue = formatter.getFormattedValue( attr.getValueType(), optionValue, attr );
                }                
                // The list item holds the HTML-encoded formatted value, but the map key below is
                // the unencoded one.
                ListItem item = 
                    new ListItem(
                        // The raw value --- used when the user makes this selection
                        optionValue,
                        WebDeterminationsServletContext.encodeHTML( formattedValue ),
                        option.getDisplayText(),
                        option.isVisible() );
                this.listOptions.add( item );
                // If two options format to the same string, both stay in the list but the map
                // keeps only the later one.
                this.valToListItem.put( formattedValue, item );
            }
            
            // For an optional attribute whose list has no uncertain option,
            // insert an empty option at the first of item list; value type 1
            // shows the localized uncertain text.
            if( !mandatory && !uncertainFound )
            {
                // The empty option goes at index 0 under the key "". Only value type 1 gets the
                // localized "boolean-uncertain" text; other types get empty text.
                ListItem item = 
                    new ListItem( "", "",
                             valueType == 1 ? 
                             screen.getServletContext().getMessageService().getMessageBundleOrDefault( iSession.getLocale() ).
                             getString( "boolean-uncertain" ): "", true );
                this.listOptions.add( 0, item );  
                this.valToListItem.put( "", item );   
            }
        }
    }
    
    /**
     * The control is cast without a type check, and the instance context is taken from the parent
     * interview control.
     */
    protected LocalAbstractAttributeInputControl( InterviewControl ctrl,
                                                  ControlContainer parent,
                                                  NativeScreen screen ) 
    {
        this( ctrl.isVisible(),
              ctrl.getId(),
              ctrl.getText(),
              ctrl.getParent().getContext(),
              ( ( InputInterviewControl ) ctrl ).getAttribute().
                  getName(),
              ( ( InputInterviewControl ) ctrl ).getDefaultValue(),
              ( ( InputInterviewControl ) ctrl ).getValue(),
              ( ( InputInterviewControl ) ctrl ).isReadOnly(),
              ( ( InputInterviewControl ) ctrl ).isMandatory(),
              ctrl.getTextStyle(),
              ctrl.isHTML(),
              ctrl.getCSSStyle(),
              ctrl.getCSSClass(),
              ( ( InputInterviewControl ) ctrl ).getSelectionStyle(),
              ( ( InputInterviewControl ) ctrl ).getListOptions(),
              ctrl.getProperties(),
              parent,
              screen );
    }

    public String getRawEntityId()
    {
        return ctx.getEntityId();
    }

    public String getRawEntityInstanceName()
    {
        return ctx.getInstanceName();
    }

    public String getRawAttributeId()
    {
        return attr.getName();
    }

    @Override
    public String getIdentifier()
    {
        // Returns "" when the attribute has no name.
        String result = "";
        if ( attr.getName() != null )
        {
            result = attr.getName();
        }
        return result;
    }

    /**
     * Get the list options
     */
    public List getListOptions()
    {
        return listOptions;
    }

    /**
     * Get the style of the selection menu.
     * 
     * @return selection style, such as "Dropdown", "Listbox" or "Radiobutton"
     */
    public String getSelectionStyle()
    {
        return selectionStyle;
    }
    
    public String getListDisplayForValue()
    {
        // The list lookup is used only for selection styles with a non-null value and built list
        // options; anything else falls back to getValue().
        if( isSelectionInput() && val != null )
        {
            if ( valToListItem != null )
            {
                Object key = formattedVal;
                // Uncertain values are looked up under "", matching the key used when the list was
                // built.
                if( val == Uncertain.INSTANCE )
                    key = "";
                if ( valToListItem.containsKey( key ) )
                {
                    return ( ( ListItem )valToListItem.get( key ) ).getDisplayText();
                }                
            }
        }
        return getValue();

    }


    protected boolean isSelectionInput()
    {
        // The match is exact and case-sensitive against these three style names.
        return selectionStyle != null &&
                ( selectionStyle.equals( "Dropdown" ) ||
                  selectionStyle.equals( "Listbox" ) ||
                  selectionStyle.equals( "Radiobutton" ) );
    }

    @Override
    protected Object toObjectValue ( String stringValue ) throws FormatValueException
    {
        // if the system user did not assign a value to this attribute, it has to be 
        // interpreted as uncertain
        if ( stringValue == null || stringValue.length() == 0 )
            return null;
        
        // for list options
        if ( isSelectionInput() && valToListItem != null )
        {
            // For selection inputs an unmatched string gives null instead of a
            // FormatValueException.
            return valToListItem.containsKey( stringValue ) ?
                    ( ( ListItem )valToListItem.get( stringValue ) ).getRawValue() : null;
        }
        
        // Converts the formatted value, possibly viewed and entered by the user, 
        // back to the attribute value.
        try
        {
            // Only non-selection inputs, or inputs without list options, reach the parser.
            return 
                formatter.parse( attr.getValueType(), stringValue, attr );
        }
        catch ( RuntimeException ex )
        {
            // interview engine errors are passed on unchanged
            if ( ex instanceof com.oracle.determinations.interview.engine.data.error.Error )
                throw ex;
            // all other exceptions will be interpreted as the value format was wrong
            // and the model can recover
            throw new FormatValueException ( "Can not parse value: " + stringValue + ". ",
                stringValue,
                attr.getName(),
                attr.getValueType(),
                ex );
        }
        catch ( Exception ex )
        {
            // the formatter will throw this exception if it can not parse value
            // and the model can recover
            throw new FormatValueException ( "Can not parse value: " + stringValue + ". ",
                stringValue,
                attr.getName(),
                attr.getValueType(),
                ex );
        }      
        
    }
    

    /**
     * Returns the raw entity instance and attribute identifier of this attribute
     * input control; this method is used for entity/attribute commentary.
     */
    @Override
    public String getRawCommentaryTarget()
    {
        // For example, attribute "age" gives "attribute/age".
        return "attribute/" + getRawAttributeId();
    }


	/* 
	 * If 'unknown'/'uncertain' is provided then this is treated differently, and
	 * marked as 'selected' only if it matches the default value.
	 */
    public boolean isSelectedCodeValue( Object codeValue )
    {
        boolean result = false;
        
        // An exact match is tried first, so an explicit selection wins.
        if( val != null && val.equals( codeValue ) )
            result = true;
        
        // When the value is the string "unknown" or "uncertain", the option is selected if it
        // equals the default value, ignoring case. On this path codeValue must not be null.
        if( !result && val != null && (val.equals( "unknown" ) || val.equals( "uncertain" ) ) )
        {
            result = codeValue.toString().equalsIgnoreCase( getDefaultValue().toString() );
        }
        
        return result;
    }    
}
