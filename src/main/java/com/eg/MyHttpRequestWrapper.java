/*
 * Wraps an HTTP request so that each parameter value read through it is trimmed and then escaped
 * with commons-lang escapeSql, which doubles single quotes. For example, " O'Brien " comes back as
 * "O''Brien". Single and multi-value lookups get the same treatment, and absent parameters still
 * give null.
 */
package com.eg;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.lang.StringEscapeUtils;

public class MyHttpRequestWrapper extends HttpServletRequestWrapper
{

  public MyHttpRequestWrapper ( HttpServletRequest req )
  {
    super ( req );
  }

  @Override
  public String getParameter ( String name )
  {
    String escapedParameterValue = null;
    String parameterValue = super.getParameter ( name );

    if ( parameterValue == null )
    {
      return null;
    }

    parameterValue = parameterValue.trim ();
    escapedParameterValue = StringEscapeUtils.escapeSql ( parameterValue );
    return escapedParameterValue;
  }

  @Override
  public java.lang.String[] getParameterValues ( java.lang.String name )
  {
    String[] escapedParameterValues = null;
    String[] parametersValues = super.getParameterValues ( name );

    if ( parametersValues == null )
    {
      return null;
    }

    escapedParameterValues = new String[ parametersValues.length ];

    // Each element is trimmed and escaped in place of the original; a null element makes the whole
    // call return null, not a partial array.
    for ( int i = 0; i < parametersValues.length; i++ )
    {
      String parameterValue = parametersValues[ i ];
      String escapedParameterValue = parameterValue;

      if ( parameterValue == null )
      {
        return null;
      }

      parameterValue = parameterValue.trim ();
      escapedParameterValue = StringEscapeUtils.escapeSql ( parameterValue );
      escapedParameterValues[ i ] = escapedParameterValue;
    }

    return escapedParameterValues;
  }
}
