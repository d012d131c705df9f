/*
 * Drives the inspect, rectify and review page plugins of a quality task through their save and
 * submit operations. It checks what each leaves behind: the task's state, step and person, its
 * message records and attachments, its trace rows and the sample library's counters. Each test
 * starts from one task in CHECKING/PROCESSING held by the inspector, over a library that expects
 * two samples and has counted none. Tests switch the signed-in user before a call because
 * pageOption reads the person from the request context at that moment. Several tests chain
 * submits, so later plugins meet the traces and records that earlier ones stored.
 */
package kd.fi.qitc.opplugin.approval;

import static kd.fi.qitc.common.enums.ApprovalMsgTypeEnum.*;
import static kd.fi.qitc.common.enums.QualityTaskStatusEnum.*;
import static kd.fi.qitc.opplugin.TestRecords.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.qitc.business.util.SampleLibUtil;
import kd.fi.qitc.common.enums.ApprovalMsgTypeEnum;
import kd.fi.qitc.common.enums.QualityOperationEnum;
import kd.fi.qitc.common.enums.QualityTaskStatusEnum;

class TaskApprovalPagesTest {

    /**
     * Users are saved once for the class and shared by every test; only the library and the task
     * are reseeded before each test.
     */
    private static final DynamicObject INSPECTOR = saved("bos_user", "name", "inspector");
    private static final DynamicObject RECTIFIER = saved("bos_user", "name", "rectifier");
    private static final DynamicObject REVIEWER = saved("bos_user", "name", "reviewer");

    private DynamicObject lib;
    private DynamicObject task;

    @BeforeEach
    void seedTaskBeingInspected() {
        // Two valid samples with none inspected or qualified, so a completing submit should move
        // inspectednum and qualifiednum from 0 to 1.
        lib = saved(SampleLibUtil.SAMPLE_LIB, "validtotalnum", 2L, "inspectednum", 0L, "qualifiednum", 0L, "status", "A");
        task = saved("bfqc_qualitytask", "name", "task", "taskstate", CHECKING.getValue(), "processstep", PROCESSING.getValue(),
                "inspector", INSPECTOR, "personid", INSPECTOR, "samplelib", lib);
        // Signs in the inspector, so unless a test signs in someone else, the personId option
        // equals the task's seeded person.
        signIn(INSPECTOR);
    }

    private static void signIn(DynamicObject user) {
        // The request context is one shared object, so the signed-in user carries over to every
        // later call until the next signIn or @BeforeEach.
        RequestContext.get().setCurrUserId(user.getLong("id"));
    }

    private OperateOption pageOption() {
        // Built anew on each call: personId is whoever is signed in at that moment, while
        // reformPerson and inspector stay fixed to RECTIFIER and INSPECTOR whatever the page
        // holds.
        return option("taskId", task.getPkValue(), "personId", RequestContext.get().getCurrUserId(), "reformPerson",
                RECTIFIER.getPkValue(), "sampleLibId", lib.getPkValue(), "inspector", INSPECTOR.getPkValue(), "pageId", "page-1");
    }

    private OperationResult submit(AbstractOperationServicePlugIn plugIn, DynamicObject page) {
        return run(plugIn, "tasksubmit", pageOption(), page);
    }

    /**
     * One check row per flag, named point0, point1 and so on, with checksuccess set to that flag,
     * plus one attachment; inspectPage(RECTIFIER, true, false) gives a passed point0 and a failed
     * point1. reformPerson may be null, as the validator test needs.
     */
    private static DynamicObject inspectPage(DynamicObject reformPerson, boolean... passes) {
        DynamicObject page = record("bfqc_taskapproval_inspect", "reformperson", reformPerson);
        for (int i = 0; i < passes.length; i++) {
            page.getDynamicObjectCollection("entryentitycheck").add(record("row", "point", record("bfqc_point", "name", "point" + i),
                    "checkinfo", "note " + i, "checksuccess", passes[i]));
        }
        page.getDynamicObjectCollection("qcattachment").add(record("row", "name", "photo.png", "url", "/files/photo.png"));
        return page;
    }

    /** Failed points with their message type and rectify reply, in pairs. */
    private static DynamicObject rectifyPage(Object... typesAndReplies) {
        DynamicObject page = record("bfqc_taskapproval_rectify");
        // Steps by two: entries 0 and 1 make point0, entries 2 and 3 make point1. A type that is
        // not an ApprovalMsgTypeEnum fails the cast, and an odd count reads past the array.
        for (int i = 0; i < typesAndReplies.length; i += 2) {
            page.getDynamicObjectCollection("entryentity_failure").add(record("row", "pointname2", "point" + i / 2,
                    "msgtype2", ((ApprovalMsgTypeEnum) typesAndReplies[i]).getValue(), "recifyinfo", typesAndReplies[i + 1]));
        }
        page.getDynamicObjectCollection("annex_rectify").add(record("row", "name", "fix.png", "url", "/files/fix.png"));
        return page;
    }

    /**
     * Always one failure row f0 (a RECTIFY_1 point, checkreback = failureReturned) and one success
     * row s0 (checknopass = successNotPassed), plus one review attachment.
     */
    private static DynamicObject reviewPage(DynamicObject reformPerson, boolean failureReturned, boolean successNotPassed) {
        DynamicObject page = record("bfqc_taskapproval_review", "reformperson", reformPerson);
        page.getDynamicObjectCollection("entryentity_failure").add(record("row", "pointname2", "f0", "msgtype3",
                RECTIFY_1.getValue(), "reviewinfo2", "checked", "checkreback", failureReturned));
        page.getDynamicObjectCollection("entryentity_success").add(record("row", "pointname1", "s0", "reviewinfo1", "ok",
                "checknopass", successNotPassed));
        page.getDynamicObjectCollection("annex_inspect").add(record("row", "name", "review.png", "url", "/files/review.png"));
        return page;
    }

    /** "msgtype/submittype" of the task's message records, or of its attachments' "type". */
    private String storedValues(String entityName, String... keys) {
        // Each found record becomes its values for keys joined by "/", then the records are sorted
        // and joined by ",", so the result does not depend on storage order. No records gives "",
        // and a null value shows as "null".
        return Arrays.stream(find(entityName, "taskid", task.getPkValue()))
                .map(r -> Arrays.stream(keys).map(r::getString).collect(Collectors.joining("/")))
                .sorted().collect(Collectors.joining(","));
    }

    private void assertTask(QualityTaskStatusEnum state, QualityTaskStatusEnum step, DynamicObject person) {
        // Reads the task back from the store rather than the in-memory record the plugin was
        // given; the person is compared by id through the personid reference.
        DynamicObject now = stored(task);
        assertEquals(state.getValue(), now.getString("taskstate"));
        assertEquals(step.getValue(), now.getString("processstep"));
        assertEquals(person.getLong("id"), now.getLong("personid.id"));
    }

    private String lastHandler(QualityOperationEnum operation) {
        DynamicObject[] traces = find("bfqc_tasktrace", "taskid", task.getPkValue());
        // Takes the last element that find returns as the latest trace, so with no traces this
        // throws; checking its operation makes a wrong latest trace fail here rather than in the
        // caller's handler comparison.
        DynamicObject last = traces[traces.length - 1];
        assertEquals(operation.getValue(), last.getString("operation"));
        return last.getString("currenthandler");
    }

    @Test
    void inspectSaveKeepsOneDraftPerRowAndReplacesAttachments() {
        // Point0 passes and point1 fails. The same page is saved twice, the second time with a
        // second attachment, and must leave one draft per row rather than four, and only the two
        // current attachments rather than three.
        DynamicObject page = inspectPage(null, true, false);
        run(new TaskInspectSavePlugin(), "tasksave", pageOption(), page);
        page.getDynamicObjectCollection("qcattachment").add(record("row", "name", "more.png", "url", "/files/more.png"));
        run(new TaskInspectSavePlugin(), "tasksave", pageOption(), page);

        // INSPECT_1 marks the passed row and INSPECT_2 the failed one, both still SAVE drafts
        // carrying their notes.
        assertEquals("INSPECT_1/SAVE/note 0,INSPECT_2/SAVE/note 1", storedValues("bfqc_qualitymsgrecord", "msgtype", "submittype", "msginfo"));
        assertEquals("INSPECT/page-1,INSPECT/page-1", storedValues("bfqc_taskattachment", "type", "pageid"));
        // A save changes neither the task's state, step and person nor its quality result.
        assertTask(CHECKING, PROCESSING, INSPECTOR);
        assertFalse(stored(task).getBoolean("qualityresult"));
    }

    @Test
    void inspectSubmitWithAFailedRowHandsTheTaskToTheRectifier() {
        // The earlier draft is turned into the submitted records: two SUBMIT rows remain, not two
        // drafts plus two submits.
        run(new TaskInspectSavePlugin(), "tasksave", pageOption(), inspectPage(null, true, false));
        assertTrue(submit(new TaskInspectSubmitPlugin(), inspectPage(RECTIFIER, true, false)).isSuccess());

        // A failed point moves the task to RECTIFY, with the rectifier as person, reform person
        // and latest trace handler; the library is not counted because the task is unfinished.
        assertTask(RECTIFY, PROCESSING, RECTIFIER);
        assertEquals(RECTIFIER.getLong("id"), stored(task).getLong("reformperson.id"));
        assertEquals(RECTIFIER.getString("id"), lastHandler(QualityOperationEnum.INSPECT_SUBMIT));
        assertEquals("INSPECT_1/SUBMIT,INSPECT_2/SUBMIT", storedValues("bfqc_qualitymsgrecord", "msgtype", "submittype"));
        assertEquals(0, stored(lib).getLong("inspectednum"));
    }

    @Test
    void inspectSubmitWithAllRowsPassedCompletesTheTaskAndCountsIt() {
        // No failed point and no rectifier: the task completes with a passing result and a
        // completion time, and the library counts one inspected and one qualified sample.
        assertTrue(submit(new TaskInspectSubmitPlugin(), inspectPage(null, true, true)).isSuccess());

        assertTask(QUA_CHECK_COMPLETED, COMPLETED, INSPECTOR);
        DynamicObject now = stored(task);
        assertTrue(now.getBoolean("qualityresult"));
        assertNotNull(now.get("completiontime"));
        DynamicObject sampleLib = stored(lib);
        assertEquals(1, sampleLib.getLong("inspectednum"));
        assertEquals(1, sampleLib.getLong("qualifiednum"));
    }

    @Test
    void rectifySaveStoresRepliesAsDraftsWithRectifyAttachments() {
        // The rectifier saves without any earlier inspect submit on the task.
        signIn(RECTIFIER);
        run(new TaskRectifySavePlugin(), "tasksave", pageOption(), rectifyPage(INSPECT_2, "fixed"));

        // The page's INSPECT_2 row is stored as a RECTIFY_1 draft with its reply, and the rectify
        // annex is typed RECTIFY.
        assertEquals("RECTIFY_1/SAVE/fixed", storedValues("bfqc_qualitymsgrecord", "msgtype", "submittype", "msginfo"));
        assertEquals("RECTIFY/page-1", storedValues("bfqc_taskattachment", "type", "pageid"));
        assertTask(RECTIFY, PROCESSING, RECTIFIER);
    }

    @Test
    void rectifySubmitHandsTheTaskBackToTheInspectorForReview() {
        // A failed point0 first hands the task to the rectifier, which gives the rectify submit an
        // inspect submit trace to return to.
        submit(new TaskInspectSubmitPlugin(), inspectPage(RECTIFIER, false));
        signIn(RECTIFIER);
        assertTrue(submit(new TaskRectifySubmitPlugin(), rectifyPage(INSPECT_2, "fixed")).isSuccess());

        assertTask(REVIEW, PROCESSING, INSPECTOR);
        assertEquals(INSPECTOR.getString("id"), lastHandler(QualityOperationEnum.RECTIFY_SUBMIT));
    }

    @Test
    void reviewSaveStoresReturnedAndPassedPointsAsDrafts() {
        // A reviewer other than the inspector saves one returned failure point and one passed
        // success point.
        signIn(REVIEWER);
        run(new TaskReviewSavePlugin(), "tasksave", pageOption(), reviewPage(RECTIFIER, true, false));

        // The passed success row s0 becomes REVIEW_1 with "ok" and the returned failure f0 becomes
        // REVIEW_2 with "checked"; the review annex is stored as an INSPECT attachment.
        assertEquals("REVIEW_1/SAVE/ok,REVIEW_2/SAVE/checked", storedValues("bfqc_qualitymsgrecord", "msgtype", "submittype", "msginfo"));
        assertEquals("INSPECT/page-1", storedValues("bfqc_taskattachment", "type", "pageid"));
        assertTask(REVIEW, PROCESSING, REVIEWER);
        assertEquals(RECTIFIER.getLong("id"), stored(task).getLong("reformperson.id"));
    }

    @Test
    void reviewSubmitReturnsTheTaskOrCompletesItWithItsStoredResult() {
        signIn(REVIEWER);
        // No failure is returned, but the success point marked not passed still sends the task
        // back to RECTIFY and the rectifier.
        assertTrue(submit(new TaskReviewSubmitPlugin(), reviewPage(RECTIFIER, false, true)).isSuccess());
        assertTask(RECTIFY, PROCESSING, RECTIFIER);
        assertEquals(RECTIFIER.getString("id"), lastHandler(QualityOperationEnum.REVIEW_SUBMIT));

        // The task passed its inspection before the review: the library counts it as qualified.
        DynamicObject passed = stored(task);
        passed.set("qualityresult", true);
        SaveServiceHelper.save(new DynamicObject[]{passed});
        // With nothing returned or failed, the review completes the task under the reviewer, the
        // final trace has no handler, and both library counters move from 0 to 1.
        assertTrue(submit(new TaskReviewSubmitPlugin(), reviewPage(RECTIFIER, false, false)).isSuccess());
        assertTask(QUA_CHECK_COMPLETED, COMPLETED, REVIEWER);
        assertNull(lastHandler(QualityOperationEnum.REVIEW_SUBMIT));
        DynamicObject sampleLib = stored(lib);
        assertEquals(1, sampleLib.getLong("inspectednum"));
        assertEquals(1, sampleLib.getLong("qualifiednum"));
    }

    @Test
    void rectifySubmitPicksTheLatestInspectOrReviewSubmitterElseTheInspectorOption() {
        signIn(RECTIFIER);
        // The rectifier submits before any inspect or review submit has been traced.
        submit(new TaskRectifySubmitPlugin(), rectifyPage(INSPECT_2, "fixed"));
        assertTask(REVIEW, PROCESSING, INSPECTOR); // no submit traced yet: the inspector option

        signIn(INSPECTOR);
        // From here each submit is traced: an inspect by INSPECTOR, then a review by REVIEWER
        // returning f0, so the next rectify submit goes to the latest of them, the reviewer.
        submit(new TaskInspectSubmitPlugin(), inspectPage(RECTIFIER, false));
        signIn(REVIEWER);
        submit(new TaskReviewSubmitPlugin(), reviewPage(RECTIFIER, true, false));
        signIn(RECTIFIER);
        submit(new TaskRectifySubmitPlugin(), rectifyPage(REVIEW_2, "fixed again"));
        assertTask(REVIEW, PROCESSING, REVIEWER);
    }

    @Test
    void submitValidatorsRefuseMissingRepliesAndRectifiersAndChangeNothing() {
        DynamicObject inspect = inspectPage(null, true, false);
        // A note of only spaces counts as missing; with no rectifier either, both refusals are
        // expected in one result, one per line.
        inspect.getDynamicObjectCollection("entryentitycheck").get(0).set("checkinfo", " ");
        assertRefused(new TaskInspectSubmitPlugin(), inspect, "请给名称为“point0”的“质检点”填写“质检说明”。\n请选择“整改人”。");

        // A point that passed its review needs no rectify reply.
        assertRefused(new TaskRectifySubmitPlugin(), rectifyPage(INSPECT_2, "", REVIEW_1, null),
                "请填写“point0”质检点的整改回复。");

        // Empty and null review replies are refused alike, the failure row before the success row,
        // followed by the missing rectifier.
        DynamicObject review = reviewPage(null, true, true);
        review.getDynamicObjectCollection("entryentity_failure").get(0).set("reviewinfo2", "");
        review.getDynamicObjectCollection("entryentity_success").get(0).set("reviewinfo1", null);
        assertRefused(new TaskReviewSubmitPlugin(), review, "请填写“f0”质检点的复核回复。\n请填写“s0”质检点的复核回复。\n请选择“整改人”。");
    }

    private void assertRefused(AbstractOperationServicePlugIn plugIn, DynamicObject page, String expected) {
        // A refused submit must leave the seeded task as it was and write no trace or message
        // record; the two storedValues are concatenated, so "" holds only when both are empty.
        OperationResult result = submit(plugIn, page);
        assertFalse(result.isSuccess());
        assertEquals(expected + "\n", messages(result));
        assertTask(CHECKING, PROCESSING, INSPECTOR);
        assertEquals("", storedValues("bfqc_tasktrace", "operation") + storedValues("bfqc_qualitymsgrecord", "msgtype"));
    }
}
