/*
 * Implements suspend for quality tasks. A task in CHECKING, RECTIFY or REVIEW is paused into the
 * matching PAUSE_CHECKING, PAUSE_RECTIFY or PAUSE_REVIEW state. The validator rejects all other
 * states. The transaction step maps each task's current state and records the change, with the
 * handler taken from personid, through TaskTraceEntityUtil. It then saves the whole batch at once.
 * The three state pairs are the same ones the cancel-suspend operation reverses.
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
 * @description: 暂挂操作类
 */
public class QualityManagementSuspendedPlugin extends AbstractOperationServicePlugIn {

	/**
	 * personid is loaded because the transaction step reads the trace record's handler id from it.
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
				// Any of these three active states may be suspended. A taskstate outside the list,
				// including null, gets an error message.
				List<String> suspendedList = new ArrayList<String>();
				suspendedList.add(QualityTaskStatusEnum.CHECKING.getValue());
				suspendedList.add(QualityTaskStatusEnum.RECTIFY.getValue());
				suspendedList.add(QualityTaskStatusEnum.REVIEW.getValue());
				// One selected task gets the generic hint. Several tasks each get a hint prefixed
				// with the task's name. No tasks means no messages.
				if(dataEntities.length == 1) {
					String taskState = dataEntities[0].getDataEntity().getString("taskstate");
					if(!suspendedList.contains(taskState)) {
						String hint = ResManager.loadKDString("请选择任务状态为“待质检”的任务。", "QualityManagementSuspendedPlugin_0", "fi-qitc-opplugin");
						this.addMessage(dataEntities[0], hint, ErrorLevel.Error);
					}
				} else if(dataEntities.length > 1) {
					for (ExtendedDataEntity dataEntity : dataEntities) {
						DynamicObject entity = dataEntity.getDataEntity();
						String taskState = entity.getString("taskstate");
						if(!suspendedList.contains(taskState)) {
							String name = entity.getString("name");
							String hint = String.format(ResManager.loadKDString("%s：任务状态不是“待质检”，不能“暂挂”。", "QualityManagementSuspendedPlugin_1", "fi-qitc-opplugin"), name);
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
				// 质检中--质检暂挂，修整中--修整暂挂，复核中--复核暂挂
				String taskState = entity.getString("taskstate");
				// PAUSE_CHECKING is the default and covers CHECKING. For example, a RECTIFY task
				// takes the first branch and becomes PAUSE_RECTIFY, and a REVIEW task takes the
				// second and becomes PAUSE_REVIEW.
				String newTaskState = QualityTaskStatusEnum.PAUSE_CHECKING.getValue();
				if(QualityTaskStatusEnum.RECTIFY.getValue().equals(taskState)) {
					newTaskState = QualityTaskStatusEnum.PAUSE_RECTIFY.getValue();
				} else if(QualityTaskStatusEnum.REVIEW.getValue().equals(taskState)) {
					newTaskState = QualityTaskStatusEnum.PAUSE_REVIEW.getValue();
				}
				
				entity.set("taskstate", newTaskState); // 任务状态
				
				// 保存流程监控
				customParams = new HashMap<>();
				customParams.put("taskid", entity.get("id")); // 任务单ID
				String topic = String.valueOf(entity.get("name"));
				customParams.put("topic", topic); // 流程名称
				customParams.put("operation", QualityOperationEnum.PENDING.getValue()); // 流程动作
				customParams.put("newtaskstatus", newTaskState); // 任务新状态
				// The old state is taken from the entity because any of the three active states
				// can be the source.
				customParams.put("oldtaskstatus", taskState); // 任务原状态
				// The handler id comes from the loaded personid reference, which is why
				// onPreparePropertys adds that field.
				DynamicObject currentHandler = entity.getDynamicObject("personid");
				customParams.put("currenthandler", currentHandler.get("id")); // 当前处理人
				TaskTraceEntityUtil.saveStateChange(customParams);
			}
			
			// One save for all tasks, after every trace entry has been written.
			SaveServiceHelper.save(entities);
		}
	}
}
