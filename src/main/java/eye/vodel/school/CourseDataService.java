/*
 * Blocking calls that run server actions for the course screens. Most methods build an argument
 * map with createLocalArgs, run a named action through doEagerAction and pull a named entry from
 * the returned record with require. getPortfolios instead sends its request directly through
 * HttpConnectionService. Several methods read the current page from Env, so they must run while
 * the matching page is current. get() relies on CoursePage.conf having installed this class as the
 * data service.
 */
package eye.vodel.school;

import eye.client.yaml.HasAccountDataService;
import eye.service.ServiceEnv;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.HttpConnectionService;
import eye.vodel.page.Env;

import java.util.Map;

/**
 * Blocking services that interact with the courses
 */

public class CourseDataService extends HasAccountDataService<CoursePage> { 
	/**
	 * The cast fails with a ClassCastException if a different data service is installed in Env.
	 */
	public static CourseDataService get () {
		return (CourseDataService) Env.getDataService();
	}
	
	public EyeRecord create (String name) {
   	Map map= createLocalArgs("name", name);
   	EyeRecord r=doEagerAction("createCourse", null, map);
   	return r;
	}
	
	/**
	 * typically run on student page, retrieves all the homeworks for this student
	 */
	public EyeTable getHomeworkGrades() {

		// The course id is the record id of whatever page is current, so this only means a course
		// when called from that page.
		Map<String, String> map= createLocalArgs( "courseId", Env.getPage().getRecordId());
		
		EyeRecord r= doEagerAction("getHomeworks", null, map);
		// The server returns the grades under "grade-table"; require is used to read that entry.
		return (EyeTable) r.require("grade-table");
	}
	
	public EyeTable getHomeworksForImport() {
		EyeRecord r= doEagerAction("getHomeworksForImport", null, null); 
		return (EyeTable) r.require("listings");
	}
	
	/**
	 * Returns the course overview for all the students in the current course.
	 */
	public EyeTable getPortfolios() {
		CoursePage page= (CoursePage) Env.getPage();
		EyeTable studentTable= page.students.getTable();
		
		EyeRecord record= new EyeRecord();
		// The request record carries the full student table plus the course's folio key.
		record.add(studentTable);
		// remember the course folio key in metadata
		record.set("meta-class-folio-key", page.folioKey.getValue());
		
		EyeRecord overview=
		HttpConnectionService.get().put("PortfolioWorld/retrieveCourseOverview", record, null);
		
		return (EyeTable) overview.require("course-overview");
	}
    /**
	 * Starts automation on this homework.
	 */
	public EyeRecord importHomework(Long id) {
		CoursePage page= (CoursePage) Env.getPage();
		// An unsaved course has no record id to send, so the user is told and null is returned in
		// place of a record.
		if (page.isNewRecord()) {
			Env.get();
			ServiceEnv.report("Must save a course before you can add homeworks to it");
			return null;
		}
		Map<String, String> map= createLocalArgs("homeworkId", id, "courseId", page.getRecordId());
		EyeRecord r=doEagerAction("importHomework", null, map);
		return r;
	}
	
	public void removeStudent(String account) {
		// The student is removed from the course shown on the current page.
		long  currentRecord = Env.getPage().getRecordId();
		Map<String, String> map= createLocalArgs("courseId", currentRecord, "studentAccount", account);
		doEagerAction("removeMember", null, map);
	}
		
	public EyeRecord workOnHomework(Number id) {
		Map<String, String> map = createLocalArgs("homeworkId", id );  
		EyeRecord r= doEagerAction("workOnHomework", null, map); 
		return r;
	}
}
