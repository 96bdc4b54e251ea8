package hk.ralteto.schoolinkdev.models.course;

import java.io.Serializable;
import java.util.List;

/**
 * A mentor group with its students, parsed with Gson from the mentorGroups of
 * /api/getMentorGroups.
 */
public class MentorGroup implements Serializable {
    public String mentorGroupName;
    /**
     * Null when the reply omits students. The three name fields are kept as sent, and nothing here
     * picks one.
     */
    public List<MentorUsers> students;

    public static class MentorUsers implements Serializable {
        public int userID;
        public int userTypeID;
        public String username;
        public String nameEng;
        public String nameChi;
        public String nameSChi;
        public String preferredLanguage;
    }
}
