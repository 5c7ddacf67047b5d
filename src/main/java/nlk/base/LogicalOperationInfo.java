package nlk.base;

import java.io.Serializable;

/**
 * What a change to the store was meant as (for example a "move" that replaced a resource), handed on with
 * the notification of it.
 */
public class LogicalOperationInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String _operation, _scope;

    private ResourceReference _source, _target;

    public LogicalOperationInfo(String operation, String scope, ResourceReference source, ResourceReference target)
    {
        _operation = operation;
        _scope = scope;
        _source = source;
        _target = target;
    }

    public String toString()
    {
        return _operation + " (" + _scope + ") " + _source + " -> " + _target;
    }
}
