package hk.ralteto.schoolinkdev.models.account;

import java.io.Serializable;

/**
 * A school class, parsed with Gson from /api/getClasses.
 */
public class Classes implements Serializable {
    /**
     * Gson fills these fields by name; renaming one stops it being read from the reply.
     */
    public int classID;
    public String className;
}
