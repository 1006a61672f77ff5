package com.oracle.determinations.util.templating;

/**
 * The directives of the template language.
 */
enum TemplateDirectiveType
{
	/** #if( condition ) ... #end */
	IF,
	/** #elseif( condition ), a branch boundary inside an IF */
	ELSEIF,
	/** #else, a branch boundary inside an IF */
	ELSE,
	/** #foreach( $item in $list ) ... #end */
	FOREACH,
	/** #set( $name = expression ) */
	SET,
	/** #parse( "template" ) */
	PARSE,
	/** #macro( name $param ... ) ... #end */
	MACRO,
	/** #name( argument ... ), a call of a macro */
	CUSTOM_MACRO
}
