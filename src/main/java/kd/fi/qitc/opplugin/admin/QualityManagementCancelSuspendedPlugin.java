/*
 * Implements cancel-suspend for quality tasks. A task paused in PAUSE_CHECKING, PAUSE_RECTIFY or
 * PAUSE_REVIEW returns to the matching active state: CHECKING, RECTIFY or REVIEW. The validator
 * blocks every other state. The transaction step maps each task's old state to its new one and
 * records the change, with the current handler taken from personid, through TaskTraceEntityUtil.
 * It then saves all tasks in one batch. The three state pairs are the same ones the suspend
 * operation maps in the other direction.
 */
package kd.fi.qitc.opplugin.admin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.qitc.business.util.TaskTraceEntityUtil;
import kd.fi.qitc.common.enums.QualityOperationEnum;
import kd.fi.qitc.common.enums.QualityTaskStatusEnum;

/**
 * @description: 取消暂挂操作
 */
public class QualityManagementCancelSuspendedPlugin extends AbstractOperationServicePlugIn {

	/**
	 * personid is loaded as well as the state fields, because the transaction step reads its id as
	 * the current handler for the trace record.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("processstep");
		fieldKeys.add("taskstate");
		fieldKeys.add("inspector");
		fieldKeys.add("personid");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.getValidators().add(new AbstractValidator() {

			@Override
			public void validate() {
				// The accepted states are rebuilt on every validate call. Any taskstate outside
				// this list, including null, fails validation.
				List<String> cancelSuspendedList = new ArrayList<String>();
				cancelSuspendedList.add(QualityTaskStatusEnum.PAUSE_CHECKING.getValue());
				cancelSuspendedList.add(QualityTaskStatusEnum.PAUSE_RECTIFY.getValue());
				cancelSuspendedList.add(QualityTaskStatusEnum.PAUSE_REVIEW.getValue());
				// One selected task gets a generic hint. Several tasks each get a hint carrying
				// the task's name. No tasks means no messages.
				if(dataEntities.length == 1) {
					String taskState = dataEntities[0].getDataEntity().getString("taskstate");
					if(!cancelSuspendedList.contains(taskState)) {
						String hint = ResManager.loadKDString("请选择任务状态为“质检暂挂”的任务。", "QualityManagementCancelSuspendedPlugin_0", "fi-qitc-opplugin");
						this.addMessage(dataEntities[0], hint, ErrorLevel.Error);
					}
				} else if(dataEntities.length > 1) {
					for (ExtendedDataEntity dataEntity : dataEntities) {
						DynamicObject entity = dataEntity.getDataEntity();
						String taskState = entity.getString("taskstate");
						if(!cancelSuspendedList.contains(taskState)) {
							String name = entity.getString("name");
							String hint = String.format(ResManager.loadKDString("%s：任务状态不是质检“暂挂”，不能“取消暂挂”。", "QualityManagementCancelSuspendedPlugin_1", "fi-qitc-opplugin"), name);
							this.addMessage(dataEntity, hint, ErrorLevel.Error);
						}
					}
				}
			}
		});
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		Map<String, Object> customParams = null;
		DynamicObject[] entities = e.getDataEntities();
		if(entities.length > 0) {
			for (DynamicObject entity : entities) {
				// 质检暂挂--质检中，修整暂挂--修整中，复核暂挂--复核中
				String taskState = entity.getString("taskstate");
				// CHECKING is the default target, so PAUSE_CHECKING maps to it without a branch.
				// For example, a task in PAUSE_REVIEW skips the first test, matches the second and
				// becomes REVIEW.
				String newTaskState = QualityTaskStatusEnum.CHECKING.getValue();
				if(QualityTaskStatusEnum.PAUSE_RECTIFY.getValue().equals(taskState)) {
					newTaskState = QualityTaskStatusEnum.RECTIFY.getValue();
				} else if(QualityTaskStatusEnum.PAUSE_REVIEW.getValue().equals(taskState)) {
					newTaskState = QualityTaskStatusEnum.REVIEW.getValue();
				}
				
				entity.set("taskstate", newTaskState); // 任务状态
				
				// 保存流程监控
				customParams = new HashMap<>();
				customParams.put("taskid", entity.get("id")); // 任务单ID
				String topic = String.valueOf(entity.get("name"));
				customParams.put("topic", topic); // 流程名称
				customParams.put("operation", QualityOperationEnum.CANCEL_PENDING.getValue()); // 流程动作
				customParams.put("newtaskstatus", newTaskState); // 任务新状态
				// The old state is read from the entity rather than fixed, because it can be any
				// of the three paused states.
				customParams.put("oldtaskstatus", taskState); // 任务原状态
				// The handler id comes from the loaded personid reference, which is why
				// onPreparePropertys adds that field.
				DynamicObject currentHandler = entity.getDynamicObject("personid");
				customParams.put("currenthandler", currentHandler.get("id")); // 当前处理人
				TaskTraceEntityUtil.saveStateChange(customParams);
			}
			
			// One save for the whole batch, after every task's trace entry has been written.
			SaveServiceHelper.save(entities);
		}
	}
}
