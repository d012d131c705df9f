/*
 * Implements the cancel-recycle operation on quality tasks. The validator rejects any selected
 * task whose taskstate is not RECYCLE. Inside the operation transaction, each accepted task goes
 * back to TO_BE_DIS with processstep TO_BE_ALLOCATED. Every change is recorded through
 * TaskTraceEntityUtil.saveStateChange, and the batch is then saved once, so trace entries and task
 * updates run inside the same transaction step. onPreparePropertys must list every field the later
 * steps read or write; otherwise those values are not loaded onto the entities.
 */
package kd.fi.qitc.opplugin.admin;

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
 * @description: 取消回收操作
 */
public class QualityManagementCancelRecyclePlugin extends AbstractOperationServicePlugIn {

	/**
	 * Only listed fields are loaded onto the entities. The validator needs taskstate for its
	 * getString call, and the transaction step needs processstep and taskstate to write them.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("processstep");
		fieldKeys.add("taskstate");
		fieldKeys.add("inspector");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.getValidators().add(new AbstractValidator() {

			@Override
			public void validate() {
				// A single selected task gets the generic hint. With several tasks, each failing
				// one gets a hint prefixed with its name, so the user can tell them apart. An
				// empty selection produces no message.
				if(dataEntities.length == 1) {
					if(!dataEntities[0].getDataEntity().getString("taskstate").equals(QualityTaskStatusEnum.RECYCLE.getValue())) {
						String hint = ResManager.loadKDString("请选择任务状态为“回收”的任务。", "QualityManagementCancelRecyclePlugin_0", "fi-qitc-opplugin");
						this.addMessage(dataEntities[0], hint, ErrorLevel.Error);
					}
				} else if(dataEntities.length > 1) {
					for (ExtendedDataEntity dataEntity : dataEntities) {
						DynamicObject entity = dataEntity.getDataEntity();
						if(!entity.getString("taskstate").equals(QualityTaskStatusEnum.RECYCLE.getValue())) {
							String name = entity.getString("name");
							String hint = String.format(ResManager.loadKDString("%s：任务状态不是“回收”，不能“取消回收”。", "QualityManagementCancelRecyclePlugin_1", "fi-qitc-opplugin"), name);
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
			// oldtaskstatus is written as RECYCLE instead of being read from the entity. This
			// holds because the validator lets only RECYCLE tasks reach this step.
			for (DynamicObject entity : entities) {
				entity.set("processstep", QualityTaskStatusEnum.TO_BE_ALLOCATED.getValue()); // 任务进程
				entity.set("taskstate", QualityTaskStatusEnum.TO_BE_DIS.getValue()); // 任务状态
				
				// 保存流程监控
				customParams = new HashMap<>();
				customParams.put("taskid", entity.get("id")); // 任务单ID
				String topic = String.valueOf(entity.get("name"));
				customParams.put("topic", topic); // 流程名称
				customParams.put("operation", QualityOperationEnum.CACEL_RECYCLE.getValue()); // 流程动作
				customParams.put("newtaskstatus", QualityTaskStatusEnum.TO_BE_DIS.getValue()); // 任务新状态
				customParams.put("oldtaskstatus", QualityTaskStatusEnum.RECYCLE.getValue()); // 任务原状态
				TaskTraceEntityUtil.saveStateChange(customParams);
			}
			
			// Saved in one call after the loop, once every task has its new state and its trace
			// entry.
			SaveServiceHelper.save(entities);
		}
	}
	
}
