package com.ibm.security.jgss;

import com.ibm.security.krb5.Krb5Debug;

// The debug tracing of the GSS classes: Krb5Debug under the name they use.

public class Debug extends Krb5Debug
{
}
