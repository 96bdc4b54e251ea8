package hk.ralteto.schoolinkdev.models.leave;

import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

/**
 * Local table of leave applications; the app only clears it on logout, as leave is handled in the
 * web pages.
 */
@Table(name = "LeaveApplications")
public class LeaveApplications extends Model {
}
